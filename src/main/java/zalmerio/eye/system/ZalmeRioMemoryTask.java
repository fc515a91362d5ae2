/*
 * Thread that logs JVM heap usage to the "xpologmem" logger, once per configured interval. The
 * interval and unit come from configuration, and the interval is read again after every sleep.
 */
package zalmerio.eye.system;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Simple task that periodically logs the JVM memory status
 */
public class ZalmeRioMemoryTask extends Thread {
    protected Logger log = Logger.getLogger("xpologmem");

    @Override
    public void run() {
        try {
            DecimalFormat format = new DecimalFormat("#.###");
            long interval = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsLong("system.memory.interval", 2000);
            String unitStr = Configuration.getInstance()
                    .getPropertiesManager().getProperty("system.memory.unit", "MB");
            
            // An unrecognised unit string leaves the divisor at 1, so the values are bytes while
            // the message still shows that string.
            double unit = 1;
            if (unitStr.equals("KB")) {
                //KB
                unit = 1024;
            } else if (unitStr.equals("MB")) {
                //MB
                unit = 1024 * 1024;
            } else if (unitStr.equals("GB")) {
                //GB
                unit = 1024 * 1024 * 1024;
            }

            // A non-positive interval stops the loop; because it is re-read after each sleep,
            // setting it to 0 ends the thread after the current sleep.
            while (interval > 0) {
                Runtime runtime = Runtime.getRuntime();
                double total = runtime.totalMemory();
                double free = runtime.freeMemory();
                double usage = total - free;
                // Heap figures come from Runtime, e.g. total 512 MB with 128 MB free gives usage
                // 384 and percent 75.
                double percent = usage / total * 100;
                String msg = "unit: " + unitStr + ", total: "
                        + format.format(total / unit) + ", free: "
                        + format.format(free / unit) + ", usage: "
                        + format.format(usage / unit) + ", percent: "
                        + format.format(percent);
                log.info(msg);
                // An interrupt during the sleep throws, leaves the loop through the catch and ends
                // the thread.
                Thread.sleep(interval);
               
                interval = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsLong("system.memory.interval", 2000);
            }
        } catch (Exception e) {

        }
    }
}
