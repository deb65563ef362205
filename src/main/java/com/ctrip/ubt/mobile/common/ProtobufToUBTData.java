package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.Collections;

/**
 * Wraps one SubPack into the Package that the HTTP sender posts.
 */
public class ProtobufToUBTData {

    public static Package subpackToUBTData(SubPack subPack, String type) {
        return new Package.Builder().subpack(Collections.singletonList(subPack)).type(type).build();
    }
}
