/*
 * Compares dotted version strings part by part and returns -1, 0 or 1.
 */
package com.pelsavio.tmmssuite.enterprise.util;

public class VersionComparator {
  public static Integer compareVersions(String version1, String version2) throws Exception {
     String[] levels1 = version1.split("\\.");
     String[] levels2 = version2.split("\\.");
     
     int length = Math.min(levels1.length, levels2.length);
     int i = 0;
     for (i=0; i < length ;i++) {
         if (!levels1[i].equals(levels2[i])) {
           break;
         }
     }
     
     // i stops at the first part that differs as text, compared as numbers: "1.10" vs "1.9" gives
     // 1, "1.01" vs "1.1" gives 0. If one is a prefix of the other, the longer wins: "1.2.0" vs
     // "1.2" gives 1.
     if (i < levels1.length && i < levels2.length) {
         Integer v1 = Integer.valueOf(levels1[i]);
         Integer v2 = Integer.valueOf(levels2[i]);
         int compared = v1.compareTo(v2);
         return Integer.signum(compared);
     } else {
         return Integer.signum(levels1.length - levels2.length);
     }
 }
}
