// Stand-in for the host platform: serializes a data entity to JSON text through Gson.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return new Gson().toJson(dataEntity);
    }
}
