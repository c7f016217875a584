/*
 * Holds this SDK's version strings and compares two dotted versions numerically, field by field
 * from left to right.
 */
package io.selvedex.sdk.data2;

public class SdkVersion {
    public static final String SDK_VERSION = "2.4.0.3";
    public static final String API_VERSION = "6.0.0";

    public static int compare(String sdkVersion1, String sdkVersion2) throws Exception {
        String[] sdkVersion1Splitted = sdkVersion1.split("\\.");
        String[] sdkVersion2Splitted = sdkVersion2.split("\\.");

        // SdkVersion len check
        if (sdkVersion1Splitted.length != 4 || sdkVersion2Splitted.length != 4) {
            throw new Exception("Invalid SdkVersion!");
        }

        for (int i=0; i < sdkVersion1Splitted.length; i++) {
            if (Integer.parseInt(sdkVersion1Splitted[i]) > Integer.parseInt(sdkVersion2Splitted[i])) {
                return 1;
            } else if (Integer.parseInt(sdkVersion1Splitted[i]) < Integer.parseInt(sdkVersion2Splitted[i])){
                return -1;
            }
        }
        return 0;
    }
}
