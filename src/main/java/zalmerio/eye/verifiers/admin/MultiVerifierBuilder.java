/*
 * Edits a MultiVerifier the same way the other builders do. The base constructor creates an empty
 * MultiVerifier, updateFromVerifier copies its verifier ids and rule type into the builder, and
 * initVerifier writes them back during updateBuilder.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;

public class MultiVerifierBuilder extends VerifierBuilder
{
    protected String[] verifiersIds;

    protected void createEmptyBuilder()
    {
        verifier = new MultiVerifier();
    }
    
    public MultiVerifier getMultiVerifier()
    {
        if (verifier instanceof MultiVerifier)
        {
            return (MultiVerifier)verifier;
        }
        return null;
    }

    public void updateFromVerifier()
    {
        super.updateFromVerifier();
        MultiVerifier multiVerifier = getMultiVerifier();
        if (multiVerifier != null)
        {
            setVerifiersIds(multiVerifier.getVerifiersIds());
            setRuleType(multiVerifier.getRuleType());
        }
    }
    
    protected void initVerifier()
    {
        super.initVerifier();
        MultiVerifier multiVerifier = getMultiVerifier();
        if (multiVerifier != null)
        {
            multiVerifier.setVerifiersIds(getVerifiersIds());
            multiVerifier.setRuleType(getRuleType());
        }
    }
    
    public Verifier getVerifier()
    {
        return getMultiVerifier();
    }

    public void setMultiVerifier(MultiVerifier verifier)
    {
        // Goes to the base setter directly, since this class's setVerifier would call back here
        // and recurse.
        super.setVerifier(verifier);
    }
    
    public void setVerifier(Verifier verifier)
    {
        // Values that are not a MultiVerifier, null included, are ignored and the current verifier
        // stays.
        if (verifier instanceof MultiVerifier)
        {
            setMultiVerifier((MultiVerifier)verifier);
        }
    }
    
    public String[] getVerifiersIds()
    {
        return verifiersIds;
    }

    public void setVerifiersIds(String[] verifiersIds)
    {
        // Stores the array reference as given, so later changes the caller makes to that array
        // show through here.
        this.verifiersIds = verifiersIds;
    }
}
