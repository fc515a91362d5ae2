package zalmerio.eye.reports.health.ui;

import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;

/**
 * Special HTML fragment generator that combines the AREA URL and the script
 * attributes that follow the "|" separator.
 */
public class HealthViewURLTagFragmentGenerator extends StandardURLTagFragmentGenerator {
    
    public HealthViewURLTagFragmentGenerator() {
        super();
    }
    
    @Override
    public String generateURLFragment(String input) {
        String onmouseover = "";
        String url = input;
        int index;
        // Only the first "|" splits. Anything after it is passed through as raw attributes, and an
        // empty URL part yields just those attributes.
        if ((index = input.indexOf("|")) != -1) {
            url = input.substring(0, index);
            onmouseover = input.substring(index + 1);
        }
        
        if (url == null || url.length() == 0) {
            return onmouseover;
        }
        
        return super.generateURLFragment(url) + " " + onmouseover;
        
    }
}
