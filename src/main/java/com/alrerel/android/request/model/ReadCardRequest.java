/*
 * Builds a list of read acknowledgements, one per uuid, each stamped with the current Unix
 * timestamp.
 */
package com.alrerel.android.request.model;

import com.alrerel.android.utils.Utils;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.List;

import javax.annotation.Nullable;

public class ReadCardRequest {

    public List<ReadAck> readAcks;

    public static ReadCardRequest create(List<String> uuids) {
        ReadCardRequest req = new ReadCardRequest();
        // toList copies eagerly into an immutable list, so every ack is built here and the list
        // can't be changed later; FluentIterable.from rejects a null uuids list.
        req.readAcks = FluentIterable.from(uuids).transform(new Function<String, ReadAck>(){
            @Nullable
            @Override
            public ReadAck apply(@Nullable String uuid) {
                ReadAck ack = new ReadAck();
                ack.uuid = uuid;
                ack.readAt = Long.valueOf(Utils.getTimeStampUnix());
                return ack;
            }
        }).toList();
        return req;
    }

    public static class ReadAck {
        public String uuid;
        public long readAt;
    }
}
