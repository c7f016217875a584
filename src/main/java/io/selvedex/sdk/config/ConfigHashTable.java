/*
 * Holds a fixed lookup from 32-character hex strings to integer codes, filled once by the static
 * block when the class loads. S3ConfigHandler.getConfigCode hashes a config value with
 * ByteUtils.md5Hex and looks the result up here, so a server setting is recognised only when its
 * hash matches one of these keys. The map is a public, mutable HashMap that is filled with no
 * synchronisation.
 */
package io.selvedex.sdk.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigHashTable{

    /**
     * Maps the hashed values received in the remote config to their numeric codes.
     */
    public static final Map<String, Integer> HASH_TO_CODE = new HashMap<>();

    static {
        HASH_TO_CODE.put("3a2cf27458c9aa3e358f8fc0f002bff6", 0);
        HASH_TO_CODE.put("8893dc16b1b2534bab7b03727145a2bb", 1);
        HASH_TO_CODE.put("b781cbb29054db12f88f08c6e161c199", 2);
        HASH_TO_CODE.put("fe01d67a002dfa0f3ac084298142eccd", 3);
        HASH_TO_CODE.put("3f24e567591e9cbab2a7d2f1f748a1d4", 4);
        HASH_TO_CODE.put("c7a4476fc64b75ead800da9ea2b7d072", 5);
        HASH_TO_CODE.put("495bf9840649ee1ec953d99f8e769889", 6);
        HASH_TO_CODE.put("de5949721e6352f01dfef317c3e898a8", 7);
        HASH_TO_CODE.put("889560d93572d538078ce1578567b91a", 8);
        HASH_TO_CODE.put("2d6128bc89c98dc7a4462e8b310997a4", 9);
        HASH_TO_CODE.put("72b302bf297a228a75730123efef7c41", 10);

        HASH_TO_CODE.put("a9a58fdf2d0f37bad48f6894f08c0dbf", 20                   );
        HASH_TO_CODE.put("792aa0c6be3e339be78732f13b430afd", 30                   );
        HASH_TO_CODE.put("4ff258784836201af40c76e8eab23a99", 40                   );
        HASH_TO_CODE.put("ccf6184efe5e38da61ef2e9a30d1c1ea", 50                   );
        HASH_TO_CODE.put("a784e16cad62de5c22b5eb96428fe683", 60                   );
        HASH_TO_CODE.put("006f87892f47ef9aa60fa5ed01a440fb", 70                   );
        HASH_TO_CODE.put("4e026537a7d32360c5a22b7cb2e7f61a", 80                   );
        HASH_TO_CODE.put("b3f952d5d9adea6f63bee9d4c6fceeaa", 90                   );


        HASH_TO_CODE.put("df5d07e9c21209fb3b498f4ddee0f04e", 100                  );
        HASH_TO_CODE.put("79a7b1f0b4044985f75e8a83533608f2", 200                  );
        HASH_TO_CODE.put("c48ba993d35c3abe0380f91738fe2a34", 300                  );
        HASH_TO_CODE.put("9944fe83a25e72559c62d612485de579", 400                  );
        HASH_TO_CODE.put("c378985d629e99a4e86213db0cd5e70d", 500                  );
        HASH_TO_CODE.put("328356824c8487cf314aa350d11ae145", 600                  );

        HASH_TO_CODE.put("287c683aedfe88bbfb62cea45b29bd08", 700                  );
        HASH_TO_CODE.put("ecbdb882ae865a07d87611437fda0772", 800                  );
        HASH_TO_CODE.put("57f7e96f370e04546066ee921424c760", 900                  );
        // 1000 is the largest code here, so no setting read through this table can be larger than
        // 1000.
        HASH_TO_CODE.put("cb2a6b634f36e7f2f79d58956819a2d8", 1000                 );


    }
}
