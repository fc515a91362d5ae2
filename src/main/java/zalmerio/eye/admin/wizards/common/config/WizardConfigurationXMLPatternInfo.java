/*
 * XML-based entry that adds an element tag name and a pattern to the base data entry. It supplies
 * no parser, so the base getParsers returns an empty array and getHeadConverter returns an empty
 * result.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.parsers.ZalmerioParser;

public class WizardConfigurationXMLPatternInfo extends WizardConfigurationDataInfo {

    protected String pattern;

    protected String elementTagName;

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setElementTagName(String tagName) {
        elementTagName = tagName;
    }

    public String getElementTagName() {
        return elementTagName;
    }

    /**
     * The base check must pass, which a template path alone satisfies. Even then, both the tag
     * name and the pattern must be non-empty.
     */
    public boolean isValid() {
        if (!super.isValid())
            return false;

        if (elementTagName != null && elementTagName.length() > 0)
            if (pattern != null && pattern.length() > 0)
                return true;

        return false;
    }

    public String getParametersList() {
        String result = super.getParametersList();
        return result + ",tagName= " + elementTagName;
    }

    /**
     * With null here, the base getParsers turns this into an empty array.
     */
    public ZalmerioParser getParser() {
        return null;
    }

}
