/*
 * Holds the base URL that ApiManager prefixes to API names, plus shared constant names.
 */
package cn.alletia.nga.shell.api;

public class ApiConstants {
     public static String baseUrl = "https://api.adserver.example/v3/";

     public static final String logApi = "sdk.shell.log";

     public static  String appFlavor = "sdkFlavor";
}
