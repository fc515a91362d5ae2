/*
 * Holds a version as an integer major and a numeric minor parsed from text such as "5.3", and
 * orders versions by major and then minor.
 */
package zalmerio.eye.managment;

public class ZalmerioVersion implements Comparable{
    protected int major;
    protected double minor;

    public ZalmerioVersion(int major, double minor){
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public double getMinor() {
        return minor;
    }

    public String toString(){
        return String.valueOf(major) + "." + String.valueOf(minor);
    }

    public int compareTo(Object obj) {
        if(this == obj) return 0;
        if(obj == null || !(obj instanceof ZalmerioVersion)) return 1;

        ZalmerioVersion ver2 = (ZalmerioVersion) obj;
        // Minor parts compare as numbers after parsing, so "1.10" (minor 10.0) is later than "1.9"
        // (minor 9.0), and "2" equals "2.0".
        return (major > ver2.major) ? 1 : (major < ver2.major) ? -1 : (minor > ver2.minor) ? 1 : (minor < ver2.minor) ? -1 : 0;
    }

    public boolean equals(Object obj){
        if(this == obj) return true;

        if(obj instanceof ZalmerioVersion){
            ZalmerioVersion ver2 = (ZalmerioVersion) obj;
            if(this.major == ver2.major && this.minor == ver2.minor){
                return true;
            }

            return false;
        }

        return false;
    }

    public int hashCode(){
        // Hashes the printed form, so version 5.3 hashes as the string "5.3".
        return toString().hashCode();
    }

    public static ZalmerioVersion createZalmerioVersion(String version){
        ZalmerioVersion result = null;
        // Null or empty text returns null. Text without a dot becomes a major only with minor 0,
        // and a trailing dot as in "3." also leaves minor 0. Non-numeric parts throw
        // NumberFormatException from the parse calls.
        if(version != null && version.length() > 0){
            int index = version.indexOf(".");
            int major = 0;
            double minor = 0d;
            
            if(index > 0){
                major = Integer.parseInt(version.substring(0, index));
            } else{
                major = Integer.parseInt(version);
            }

            if(index >= 0 && version.length() > (index+1)){
                minor = Double.parseDouble(version.substring(index+1, version.length()));
            }
            result = new ZalmerioVersion(major, minor);
        }

        return result;
    }
}
