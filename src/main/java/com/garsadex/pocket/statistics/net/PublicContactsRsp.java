/*
 * Holds the public-data reply: a result code and five string lists of phones and QQ numbers,
 * tagged 1 to 6 for Wire. OprtProto fills it from JSON through JsonUtils and Gson, and its Builder
 * creates one instance lazily and sets fields on it.
 */
package com.garsadex.pocket.statistics.net;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PublicContactsRsp extends Message {
    @ProtoField(tag = 1, type = Datatype.INT32)
    public Integer result;
    
    @ProtoField(tag = 2, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> phones;
    
    @ProtoField(tag = 3, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> qqs;
    
    @ProtoField(tag = 4, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> store_phones;
    
    @ProtoField(tag = 5, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> pri_phones;
    
    @ProtoField(tag = 6, label = Label.REPEATED, type = Datatype.STRING)
    public List<String> pri_qqs;
    
    /**
     * Passes a fresh Builder to Message's constructor.
     */
    public PublicContactsRsp() {
        super(new Builder());
    }

    public static final class Builder extends Message.Builder<PublicContactsRsp> {
        private PublicContactsRsp m;

        /**
         * Creates the instance on the first setter or build call; build returns that same object
         * every time, so setters called after build change the message already built.
         */
        private PublicContactsRsp m() {
            if (m == null) m = new PublicContactsRsp();
            return m;
        }

        public Builder result(Integer v) { m().result = v; return this; }
        public Builder phones(List<String> v) { m().phones = v; return this; }
        public Builder qqs(List<String> v) { m().qqs = v; return this; }
        public Builder store_phones(List<String> v) { m().store_phones = v; return this; }
        public Builder pri_phones(List<String> v) { m().pri_phones = v; return this; }
        public Builder pri_qqs(List<String> v) { m().pri_qqs = v; return this; }

        @Override
        public PublicContactsRsp build() {
            return m();
        }
    }
}
