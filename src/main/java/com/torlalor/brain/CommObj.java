/*
 * Tracks outgoing messages per phone number, rebuilds incoming multipart messages, and defines the
 * small payload objects that devices exchange. SaveOutSMS is one shared store, kept as Gson JSON
 * in the app preferences. It gives each added message an id and keeps that id in two per-number
 * pending queues until setState and setGcmSendStatus confirm each send path. It also counts sends
 * and acknowledgements, and drops messages through ackUpTo, removeAcked, removeSms or removeTelno.
 * On the receiving side, CollectSMS holds MergeSMS part lists per sequence number, maps incoming
 * sequence numbers onto a counter that keeps growing across wraps of MAX_SEQ, and reports
 * acknowledgements through AlarmACK. MultiCmd batches item commands per number into one JSON text
 * and, on receipt, routes each command to an IncomingCommandHandler and sends any replies queued
 * during handling.
 */
package com.torlalor.brain;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

class CommObj {

    /**
     * Sequence window size; its quarter, half and three-quarter marks below are the thresholds
     * adjustSeq uses to spot a wrap.
     */
    public static final int MAX_SEQ=65536;
    public static final int MAX_SEQ_1=MAX_SEQ/4;    //  16384
    public static final int MAX_SEQ_2=MAX_SEQ/2;    //  32768
    public static final int MAX_SEQ_3=(3*MAX_SEQ)/4;//  49152

    ///////////////////////////////////
    // out

    public static class SaveOutSMS {

        /**
         * Weak cache of the shared store: once nothing else holds it, it can be collected and the
         * next getInstance reloads it from preferences, so changes not yet written by save are
         * lost at that point.
         */
        private static WeakReference<SaveOutSMS> instance;

        /**
         * Returns the cached store if the weak reference still holds it, otherwise loads one from
         * preferences and caches it; the class-level lock keeps two callers from loading two
         * separate copies at once.
         */
        public static synchronized SaveOutSMS getInstance(Context context) {

            // This local shadows the static field, which is reached below through its qualified
            // name.
            SaveOutSMS instance = null;
            if(instance==null && CommObj.SaveOutSMS.instance!=null)
                instance = CommObj.SaveOutSMS.instance.get();
            if(instance==null){
                instance=CommObj.SaveOutSMS.load(context);
                CommObj.SaveOutSMS.instance =new WeakReference<>(instance);
            }
            return instance;
        }
        /**
         * Rebuilds the store from the JSON that save writes under the same key; an empty string
         * means nothing was saved yet, so a fresh empty store is returned.
         */
        private static SaveOutSMS load(Context context){
            SharedPreferences prefs= BrainUtils.getAppPrefs(context);
            String json=prefs.getString("SaveOutSMS","");
            if(json.length()>0){
                Gson gson=new Gson();
                return gson.fromJson(json,SaveOutSMS.class);
            }
            else
                return new SaveOutSMS();
        }

        /**
         * One queued outgoing message. Its status fields stay at -1 until a result is recorded,
         * and sequenced ensures the message is counted into mapseq at most once, whichever of
         * setState or setGcmSendStatus confirms it first.
         */
        private static class SMS {

            /**
             * seq and idx are compared as a pair by ackUpTo to decide whether the peer has
             * acknowledged this message.
             */
            public int seq=0;
            public int idx=0;
            /**
             * Stays -1 until setGcmSendStatus runs; markSent stores 1 for success and 0 for
             * failure, and 0 is what sendPending looks for when resending.
             */
            public int gcm_send_status=-1;
            public long gcm_send_time=-1;
            public int send_retries=0;
            public int send_status=-1;
            public long send_time=-1;
            public int resend_count=0;

            public String telno;
            public byte[] data;

            public boolean sequenced=false;

            public SMS(String telno,byte[] data,int seq,int idx){
                this.seq=seq;
                this.idx=idx;
                this.telno=telno;
                this.data = data;
            }
        }

        /**
         * Last id handed out by add; ids start at 1 and only rise, so key order in mapsms is also
         * insertion order.
         */
        private int next=0;
        private TreeMap<Integer, SMS> mapsms=new TreeMap<>();
        /**
         * Per number, ids not yet confirmed by setState with a positive status; getOutCount
         * reports its size.
         */
        private TreeMap<String,Vector<Integer>> mapout=new TreeMap<>();
        /**
         * Per number, ids not yet confirmed by setGcmSendStatus with a positive status;
         * getOutGcmCount reports its size.
         */
        private TreeMap<String,Vector<Integer>> mapoutgcm=new TreeMap<>();
        /**
         * Per number, how many ids setState has taken off mapout.
         */
        private TreeMap<String,Integer> mapsent =new TreeMap<>();
        /**
         * Per-number counter that this class only re-keys in renameTelno and clears in
         * removeTelno.
         */
        private TreeMap<String,Integer> mapdelivered =new TreeMap<>();

        /**
         * Per number, how many header-marked messages either send path has confirmed;
         * getUpperBound returns it.
         */
        private TreeMap<String, Integer> mapseq =new TreeMap<>();

        /**
         * Per number, how many messages ackUpTo has removed; getLowerBound returns it.
         */
        private TreeMap<String, Integer> mapack =new TreeMap<>();

        /**
         * Moves all state from one number to another. Messages are edited in place, and each map
         * entry is re-keyed only when the old number has one. An entry already under newTelno is
         * overwritten, not merged. Nothing is saved here, so the change persists only after a
         * later save.
         */
        public synchronized void renameTelno(String oldTelno, String newTelno){
            // SMS entries
            if(mapsms!=null && !mapsms.isEmpty()){
                for(Map.Entry<Integer, SMS> entry:mapsms.entrySet()) {
                    SMS sms = entry.getValue();
                    if(sms!=null && sms.telno!=null && sms.telno.equals(oldTelno)) {
                        sms.telno = newTelno;
                    }
                }
            }
            Vector<Integer> value;

            if(mapout!=null){
                value=mapout.get(oldTelno);
                if(value!=null){
                    mapout.remove(oldTelno);
                    mapout.put(newTelno,value);
                }
            }

            if(mapoutgcm !=null){
                value= mapoutgcm.get(oldTelno);
                if(value!=null){
                    mapoutgcm.remove(oldTelno);
                    mapoutgcm.put(newTelno,value);
                }
            }

            Integer intobj;
            if(mapsent !=null){
                intobj= mapsent.get(oldTelno);
                if(intobj !=null){
                    mapsent.remove(oldTelno);
                    mapsent.put(newTelno,intobj);
                }
            }

            if(mapdelivered !=null){
                intobj= mapdelivered.get(oldTelno);
                if(intobj !=null){
                    mapdelivered.remove(oldTelno);
                    mapdelivered.put(newTelno,intobj);
                }
            }

            if(mapseq!=null){
                intobj= mapseq.get(oldTelno);
                if(intobj !=null){
                    mapseq.remove(oldTelno);
                    mapseq.put(newTelno,intobj);
                }
            }

            if(mapack!=null){
                intobj= mapack.get(oldTelno);
                if(intobj !=null){
                    mapack.remove(oldTelno);
                    mapack.put(newTelno,intobj);
                }
            }

        }

        /**
         * Drops every message of the number, then its queue and counter entries, and saves once.
         * Ids are gathered first and removed after the walk, and removeSms gets a null context so
         * it does not save once per message.
         */
        public synchronized void removeTelno(String telno,Context context){
            // SMS entries
            if(!mapsms.isEmpty()){
                Vector<Integer> rem=new Vector<>();
                Integer next=mapsms.firstKey();
                SMS sms;
                while(next!=null){
                    sms=mapsms.get(next);
                    if(sms!=null && sms.telno.equals(telno)) {
                        rem.add(next);
                    }
                    // ceilingKey(next+1) steps to the next larger id, giving an ordered walk
                    // without an iterator; it returns null after the last key, which ends the
                    // loop.
                    next=mapsms.ceilingKey(next+1);
                }
                if(!rem.isEmpty())for(Integer n:rem) {
                    removeSms(n, null);
                }
            }
            if(mapoutgcm !=null)
                mapoutgcm.remove(telno);
            if(mapout!=null)
                mapout.remove(telno);
            if(mapsent !=null)
                mapsent.remove(telno);
            if(mapdelivered!=null)
                mapdelivered.remove(telno);
            if(mapseq!=null)
                mapseq.remove(telno);
            if(mapack!=null)
                mapack.remove(telno);
            save(context);
        }

        /**
         * Removes the number's messages the peer has acknowledged. A message qualifies only if
         * setGcmSendStatus has already given it a positive status, it carries the two-byte header,
         * and its (seq, idx) pair sorts before (ackSeq, ackIdx). For ackSeq 5 and ackIdx 2, seq 4
         * with any idx and seq 5 with idx 0 or 1 are removed, while seq 5 idx 2 stays. The removed
         * count is added to mapack and the store is saved. Contacts are notified only if something
         * was removed, and what remains is queued again.
         */
        public synchronized void ackUpTo(String telno, int ackSeq, int ackIdx, Context context, boolean requireSent){
            if(mapsms.isEmpty() || telno==null)return;
            Vector<Integer> rem=new Vector<>();
            Integer next=mapsms.firstKey();
            SMS sms;
            while(next!=null){
                sms=mapsms.get(next);
                if(sms!=null && telno.equals(sms.telno) && sms.gcm_send_status>0) {
                    // Only messages starting with this two-byte header take part in
                    // acknowledgement; sendPending, setState and setGcmSendStatus apply the same
                    // test.
                    if(sms.data.length>8 && sms.data[0]==(byte)-91 && sms.data[1]==(byte)-19) {
                        if (sms.seq < ackSeq || (sms.seq == ackSeq && sms.idx < ackIdx)) {
                            rem.add(next);
                        } else if(sms.seq == ackSeq) {

                        }
                    }
                }
                next=mapsms.ceilingKey(next+1);
            }
            if(!rem.isEmpty()){
                for(Integer n:rem) {
                    removeSms(n, null);
                }
                // mapack may be null, so it is created on first use, and a missing count starts at
                // 0.
                if(mapack==null)mapack=new TreeMap<>();
                Integer integ=mapack.get(telno);
                if(integ==null)integ=0;
                integ+=rem.size();
                mapack.put(telno, integ);
            }
            save(context);
            if(!rem.isEmpty()){
                BrainUtils.notifyContactChanged(context,telno);
            }
            // Runs even when nothing was removed, so every acknowledgement re-queues all of this
            // number's remaining header-marked messages with flags value 512.
            sendPending(context,telno,512);
        }

        /**
         * Serializes the whole store, including each message's bytes and every map, into one
         * preference string; apply updates the in-memory preferences at once and writes to disk in
         * the background.
         */
        public synchronized void save(Context context){
            SharedPreferences.Editor ed= BrainUtils.getAppPrefs(context).edit();
            Gson gson = new Gson();
            ed.putString("SaveOutSMS", gson.toJson(this));
            ed.apply();
        }
        /**
         * Stores a new message under the next id and appends that id to both pending queues of the
         * number, so it stays outstanding on both send paths until each is confirmed. Nothing is
         * saved here. The returned id is the key that setState, setGcmSendStatus, getMessageData
         * and removeSms take.
         */
        public synchronized int add(String telno,byte[] data,int seq,int idx){
            next++;
            SMS sms = new SMS(telno,data,seq,idx);
            mapsms.put(next,sms);

            // Queues are created lazily; the put after adding keeps a newly created vector in the
            // map.
            if(mapoutgcm==null)mapoutgcm=new TreeMap<>();
            Vector<Integer> vec = mapoutgcm.get(telno);
            if(vec==null){
                vec=new Vector<>();
            }
            vec.add(next);
            mapoutgcm.put(telno,vec);

            if(mapout==null)mapout=new TreeMap<>();
            vec = mapout.get(telno);
            if(vec==null){
                vec=new Vector<>();
            }
            vec.add(next);
            mapout.put(telno,vec);

            return next;
        }

        /**
         * Collects, per number, the ids of header-marked messages whose last send-path result was
         * a failure (status 0), plus every header-marked message of telno whatever its status.
         * Each number's id list goes to SendService.queueSms with bits 0x30 added to flags.
         * Messages never attempted (status -1) are picked up only through telno, and a null telno
         * adds none. Changes no state and returns true if at least one list was queued.
         */
        public synchronized boolean sendPending(Context context, String telno, int flags){

            if(mapsms.isEmpty())return false;
            boolean result = false;
            TreeMap<String,Vector<Integer>> outsms=null;
            Vector<Integer> queuedIds;
            int val;
            byte[] data;
            SMS sms;
            for(Map.Entry<Integer, SMS> entry:mapsms.entrySet()) {
                val=entry.getKey();
                sms=entry.getValue();
                // When set, this message is resent whatever its status, not only after a failure.
                boolean override = sms!=null && telno!=null && telno.equals(sms.telno);
                if(sms!=null && (sms.gcm_send_status==0 || override)) {
                    data=sms.data;
                    if( data.length>8 && data[0]==(byte)-91 && data[1]==(byte)-19) {
                        // Grouping by number gives one queueSms call per number, and mapsms
                        // iteration keeps each list in ascending id order.
                        if (outsms == null) outsms = new TreeMap<>();
                        queuedIds = outsms.get(sms.telno);
                        if (queuedIds == null) {
                            queuedIds = new Vector<>();
                        }
                        queuedIds.add(val);
                        outsms.put(sms.telno, queuedIds);
                    }
                }
            }
            if(outsms!=null && !outsms.isEmpty()){
                int i;
                String telno_;
                for(Map.Entry<String,Vector<Integer>> telnoenu:outsms.entrySet()) {
                    telno_ = telnoenu.getKey();
                    queuedIds=telnoenu.getValue();
                    if(queuedIds.size()>0) {
                        int[] idx = new int[queuedIds.size()];
                        for (i = 0; i < queuedIds.size(); i++)
                            idx[i] = queuedIds.get(i);
                       SendService.queueSms(context, telno_, idx, flags|0x30);
                        result=true;
                    }
                }
            }
            return result;
        }

        /**
         * Records one send result for message idx and returns its number, or null for an unknown
         * id. A positive status stamps the send time and takes the id off mapout. mapsent grows
         * only when the id was still there, so repeated confirmations count once. dontSave lets a
         * caller batch several updates before a single save.
         */
        public synchronized String setState(int idx,int send_status,Context context,boolean sms_or_mms1, boolean dontSave){
            String telno=null;
            SMS sms = mapsms.get(idx);
            if(sms!=null) {
                telno=sms.telno;
                sms.send_status=send_status;
                if(send_status>0) {
                    sms.send_time=System.currentTimeMillis();
                    if(mapout!=null) {
                        Vector<Integer> queuedIds = mapout.get(sms.telno);
                        // new Integer(idx) selects the remove(Object) overload; passing the plain
                        // int would remove by position in the vector.
                        if(queuedIds!=null && queuedIds.remove(new Integer(idx))){
                            if(mapsent ==null)mapsent =new TreeMap<>();
                            Integer intobj = mapsent.get(sms.telno);
                            if(intobj==null)intobj=0;
                            intobj++;
                            mapsent.put(sms.telno,intobj);
                            if(sms.data.length>8 && sms.data[0]==(byte)-91 && sms.data[1]==(byte)-19) {
                                // Without this flag, the same message would be counted into mapseq
                                // again when setGcmSendStatus confirms it too.
                                if(!sms.sequenced) {
                                    sms.sequenced = true;
                                    if (mapseq == null) mapseq = new TreeMap<>();
                                    intobj = mapseq.get(telno);
                                    if (intobj == null) intobj = 0;
                                    intobj++;
                                    mapseq.put(telno, intobj);
                                }
                            }
                        }
                    }
                }
                if(!dontSave)save(context);
            }
            return telno;
        }

        /**
         * Mirrors setState for the other send path. It records the status, and on a positive one
         * it stamps the time, takes mid off mapoutgcm and counts a header-marked message into
         * mapseq once. A status of 0 leaves the id queued and makes the message eligible for
         * sendPending. A null context skips saving.
         */
        public synchronized void setGcmSendStatus(Context context,int mid,int gcm_send_status) {
            SMS sms = mapsms.get(mid);
            if(sms!=null) {
                String telno = sms.telno;
                sms.gcm_send_status = gcm_send_status;
                if(gcm_send_status>0) {
                    sms.gcm_send_time=System.currentTimeMillis();
                    if(mapoutgcm!=null) {
                        Vector<Integer> queuedIds = mapoutgcm.get(telno);
                        if (queuedIds != null) {
                            if (queuedIds.remove(new Integer(mid))) {
                                if(sms.data.length>8 && sms.data[0]==(byte)-91 && sms.data[1]==(byte)-19) {
                                    if (!sms.sequenced) {
                                        sms.sequenced = true;
                                        if (mapseq == null) mapseq = new TreeMap<>();
                                        Integer intobj = mapseq.get(telno);
                                        if (intobj == null) intobj = 0;
                                        intobj++;
                                        mapseq.put(telno, intobj);
                                    }
                                }
                            }
                        }
                    }
                }
                if(context!=null)save(context);
            }
        }

        /**
         * Turns a boolean result into status 1 or 0; 0 is the value sendPending treats as needing
         * a resend.
         */
        public synchronized void markSent(Context context,int mid,boolean success) {
            setGcmSendStatus(context,mid,success?1:0);
        }

        /**
         * Deletes the message and its id from both pending queues, leaving all counters unchanged.
         * It saves only when a message was removed and a context is given, which is why batch
         * callers pass null and save once afterwards.
         */
        public synchronized void removeSms(int idx,Context context){
            SMS sms = mapsms.remove(idx);
            if(sms!=null && mapoutgcm !=null) {
                Vector<Integer> queuedIds = mapoutgcm.get(sms.telno);
                if (queuedIds != null) {
                    queuedIds.remove(new Integer(idx));
                }
            }
            if(sms!=null && mapout!=null) {
                Vector<Integer> queuedIds = mapout.get(sms.telno);
                if (queuedIds != null) {
                    queuedIds.remove(new Integer(idx));
                }
            }
            if(sms!=null && context!=null)save(context);
        }

        /**
         * Looks for messages with a second two-byte header whose body, from byte 8 on, starts with
         * a two-byte marker followed by deflate-compressed JSON of a ShareListInit. Those whose
         * list id equals listid are removed, and true is returned if any were. Other messages are
         * left alone. Because the walk uses ceilingKey, removing the current id does not disturb
         * it.
         */
        public synchronized boolean removeAcked(Context context,int listid){
            if(mapsms.isEmpty())return false;
            boolean result=false;
            byte[] data;
            byte[] dataZip;
            int pos;
            SMS sms;
            ByteArrayInputStream bis;
            ByteArrayOutputStream bos;
            Integer next=mapsms.firstKey();
            while(next!=null){
                sms=mapsms.get(next);
                if(sms!=null) {
                    data=sms.data;
                    if(data.length>8 && data[0]==(byte) 56 && data[1]==(byte)-6) {
                        // pos is the body length after the 8-byte prefix: a 30-byte message gives
                        // 22, and the compressed part after the marker is then 20 bytes.
                        pos=data.length-8;
                        byte[] dataMsg = new byte[pos];
                        System.arraycopy(data, 8, dataMsg, 0, pos);
                        if(dataMsg[0]==(byte)0 && dataMsg[1]==(byte)1) {
                            pos-=2;
                            dataZip=new byte[pos];
                            System.arraycopy(dataMsg, 2, dataZip, 0, pos);
                            bis = new ByteArrayInputStream(dataZip);
                            bos = new ByteArrayOutputStream();
                            int b;
                            // InflaterInputStream reverses Deflater compression; if it throws an
                            // IOException, the bytes already inflated stay in bos and are still
                            // parsed.
                            try (java.util.zip.InflaterInputStream iis = new java.util.zip.InflaterInputStream(bis)) {
                                while ((b = iis.read()) != -1) {
                                    bos.write(b);
                                }
                            } catch (java.io.IOException unexp) {
                            }
                            String json = new String(bos.toByteArray());
                            // An empty inflated result skips the JSON step, so the message stays.
                            if (!json.isEmpty()) {
                                Gson gson = new Gson();
                                ShareListInit shareListInit = gson.fromJson(json, ShareListInit.class);
                                if (shareListInit != null && shareListInit.getListId() == listid) {
                                    removeSms(next, context);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                next=mapsms.ceilingKey(next+1);
            }
            if(result)save(context);
            return result;
        }

        /**
         * Returns the stored array itself, not a copy, or null for an unknown id.
         */
        public synchronized byte[] getMessageData(int idx){
            SMS sms = mapsms.get(idx);
            if(sms!=null) return sms.data;
            return null;
        }

        /**
         * Number of the number's messages not yet confirmed by setState; 0 when the map or the
         * entry is absent.
         */
        public synchronized int getOutCount(String telno){
            int result;
            if(mapout ==null)
                result=0;
            else {
                Vector<Integer> queuedIds = mapout.get(telno);
                if(queuedIds==null)
                    result=0;
                else
                    result=queuedIds.size();
            }
            return result;
        }

        /**
         * Number of the number's messages not yet confirmed by setGcmSendStatus; 0 when the map or
         * the entry is absent.
         */
        public synchronized int getOutGcmCount(String telno){
            int result;
            if(mapoutgcm ==null)
                result=0;
            else {
                Vector<Integer> queuedIds = mapoutgcm.get(telno);
                if(queuedIds==null)
                    result=0;
                else
                    result=queuedIds.size();
            }
            return result;
        }

        /**
         * Returns -1 while no result has been recorded, else the stored status; an unknown id
         * gives 0, the same value as a failed send.
         */
        public synchronized int getSentState(int mid){
            SMS sms = mapsms.get(mid);
            if(sms!=null) return sms.gcm_send_status;
            return 0;
        }

        /**
         * 0 when no message of this number has been counted yet.
         */
        public synchronized int getSeq(String telno){
            if(mapseq==null)return 0;
            Integer intobj = mapseq.get(telno);
            if(intobj==null)return 0;
            return intobj;
        }

        public synchronized int getAckCount(String telno){
            if(mapack==null)return 0;
            Integer intobj = mapack.get(telno);
            if(intobj==null)return 0;
            return intobj;
        }

        // acknowledged and sent message counts of the connection
        public synchronized int getLowerBound(String telno){
            return getAckCount(telno);
        }
        public synchronized int getUpperBound(String telno){
            return getSeq(telno);
        }
    }

    ///////////////////////////////////
    // in

    public static class CollectSMS{

        /**
         * Incoming messages by sequence number, each holding its parts in a MergeSMS.
         */
        public TreeMap<Integer,MergeSMS> mapsms=new TreeMap<>();
        /**
         * Not changed in this class; sendAck reads it as the sequence number to acknowledge.
         */
        public int seq=0;
        /**
         * Offsets that adjustSeq adds: seq_addlow for values below MAX_SEQ_2, seq_addhigh for the
         * rest.
         */
        public int seq_addlow =0;
        public int seq_addhigh =0;

        /**
         * Last pair passed to AlarmACK.sendAck.
         */
        public int ack=0;
        public int ack_index=0;

        /**
         * Acknowledges up to seq. ack_index is the first missing part of the message stored at
         * seq, or 0 when that message is absent or complete, so a complete message and one lacking
         * only part 0 report the same index.
         */
        public void sendAck(Context context,String sid,boolean notifyChange){
            ack=seq;
            ack_index=0;

            if(!mapsms.isEmpty()){
                MergeSMS mergeSMS = mapsms.get(seq);
                if(mergeSMS!=null){
                    ack_index=mergeSMS.findMissingIndex();
                }
            }
            AlarmACK.sendAck(context, sid, ack, ack_index, notifyChange);
        }

        /**
         * Turns a sequence number from 0 to 65535 into one that keeps rising across wraps. From
         * zero offsets, 50000 passes MAX_SEQ_3 while the offsets are equal, so seq_addlow becomes
         * 65536; high values still use seq_addhigh 0, so 50000 is returned. A wrapped 100 then
         * gets 65536, giving 65636. When 20000 arrives, seq_addhigh catches up to 65536. A later
         * 40000 then gives 105536, and the next value at or above 49152 raises seq_addlow to
         * 131072.
         */
        public int adjustSeq(int seq_){
            int delta;
            // Equal offsets mean the low half has not yet moved on for this wrap, so seq_addlow
            // advances only once per cycle.
            if(seq_>=MAX_SEQ_3 && seq_addlow ==seq_addhigh){
                seq_addlow +=MAX_SEQ;
            } else if(seq_>=MAX_SEQ_1 && seq_<MAX_SEQ_2){
                seq_addhigh =seq_addlow;
            }
            delta = (seq_>=MAX_SEQ_2)?seq_addhigh : seq_addlow;
            return seq_+delta;
        }
    }

    /**
     * Parts of one incoming message; a null element is a part not yet received.
     */
    public static class MergeSMS{

        public Vector<byte[]> vecdata=new Vector<>();

        /**
         * Index of the first null part; 0 both when none is missing and when the vector is empty.
         */
        public int findMissingIndex(){
            int result=0;
            for(int i=0;i<vecdata.size();i++){
                if(vecdata.elementAt(i)==null){
                    result=i;
                    break;
                }
            }
            return result;
        }

        /**
         * True when no part is null, which includes an empty vector.
         */
        public boolean isComplete(){
            boolean result=true;
            for(int i=0;i<vecdata.size();i++){
                if(vecdata.elementAt(i)==null){
                    result=false;
                    break;
                }
            }
            return result;
        }

        /**
         * Concatenates the parts, dropping the first 8 bytes of each. Every part must be present
         * and at least 8 bytes long, so call it only after isComplete. Parts of 20 and 15 bytes
         * give 12 + 7 = 19 bytes.
         */
        public byte[] join(){
            int i,partLen;
            int len2;
            for(i=0,len2=0;i<vecdata.size();i++)
                len2+=vecdata.elementAt(i).length-8;
            byte[] result=new byte[len2];
            for(i=0,len2=0;i<vecdata.size();i++){
                partLen=vecdata.elementAt(i).length-8;
                System.arraycopy(vecdata.elementAt(i),8,result,len2,partLen);
                len2+=partLen;
            }
            return result;
        }
    }

    ///////////////////////////////////
    // send & receive

    public static class AddItem{

        /**
         * Fields use short names, and booleans are kept as 0 or 1 ints that the is getters turn
         * back into booleans.
         */
        private int lid=-1;
        private int id=-1;
        private int co;
        private String wh;
        private String am;
        private String un;
        private String wt;
        private int ch;
        private int ad;

        /**
         * Copies the item's current values; later changes to the item do not reach this object.
         */
        public AddItem(int listId, Item item, boolean checked,boolean added){
            this.lid=listId;
            this.id=item.getId();
            this.wh =item.getLocation();
            this.co=item.getColor();
            this.am=item.getAmount();
            this.un=item.getUnit();
            this.wt=item.getWeight();
            this.ch=checked?1:0;
            this.ad=added?1:0;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        public String getAmountText(){
            return am;
        }
        public boolean isChecked(){
            return ch!=0;
        }
        public int getColorIndex(){
            return co;
        }
        public int getItemId(){
            return id;
        }
        public int getListId(){
            return lid;
        }
        public String getUnitText(){
            return un;
        }
        public String getWeightText(){
            return wt;
        }
        public String getWarehouse(){
            return wh;
        }
    }

    public static class DelItem{

        private int lid=-1;
        private int id=-1;
        private int od=-1;
        private int ch;
        private int ad;

        /**
         * Names the item to delete by list and item id; od carries the recipient id and ch the
         * checked flag.
         */
        public DelItem(int listId, boolean added, int itemId, int recipientId, boolean checked){
            this.lid=listId;
            this.ad=added?1:0;
            this.id=itemId;
            this.od=recipientId;
            this.ch=checked?1:0;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        public boolean isChecked(){
            return ch!=0;
        }
        public int getItemId(){
            return id;
        }
        public int getListId(){
            return lid;
        }
        public int getRecipientId(){
            return od;
        }
    }

    public static class ModifyItem{

        private int lid=-1;
        private int id=-1;
        private int od=-1;
        private int ch;
        private String wh;
        private int co;
        private String am;
        private String un;
        private long tm;
        private String wt;
        private int ad;

        /**
         * Snapshot of the item, including its last-modified time, which getTime returns.
         */
        public ModifyItem(int listId, boolean added, Item item, int recipientId, boolean checked){
            this.lid=listId;
            this.ad=added?1:0;
            this.id=item.getId();
            this.od=recipientId;
            this.ch=checked?1:0;
            this.wh =item.getLocation();
            this.co=item.getColor();
            this.am=item.getAmount();
            this.un=item.getUnit();
            this.tm=item.getTimeLastModified();
            this.wt=item.getWeight();
        }

        public boolean isAdded(){
            return ad!=0;
        }
        public String getAmountText(){
            return am;
        }
        public boolean isChecked(){
            return ch!=0;
        }
        public int getColorIndex(){
            return co;
        }
        public int getItemId(){
            return id;
        }
        public int getListId(){
            return lid;
        }
        public int getRecipientId(){
            return od;
        }
        public long getTime(){
            return tm;
        }
        public String getUnitText(){
            return un;
        }
        public String getWeightText(){
            return wt;
        }
        /**
         * Unlike AddItem, a missing warehouse reads as an empty string.
         */
        public String getWarehouse(){
            return(wh!=null)?wh :"";
        }
    }

    public static class MoveItems{

        private int lid=-1;
        /**
         * Public and filled by callers with one MoveItem per moved item; the constructor leaves it
         * empty.
         */
        public Vector<MoveItem> vmi=new Vector<>();
        private long tm;
        private int ad;

        public MoveItems(int listId, boolean added, long time){
            this.lid=listId;
            this.ad=added?1:0;
            this.tm=time;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        public int getListId(){
            return lid;
        }
        public long getTime(){
            return tm;
        }
    }

    public static class MoveItem{

        private int id=-1;
        private int od=-1;
        private int ch;

        /**
         * Moves one item; checked is stored as 1 or 0.
         */
        public MoveItem(int itemId, int recipientId, boolean checked){
            this.id=itemId;
            this.od=recipientId;
            this.ch=checked?1:0;
        }

        public int getItemId(){
            return id;
        }
        public int getRecipientId(){
            return od;
        }
        public boolean isChecked(){
            return ch!=0;
        }
    }

    public static class RemoveParticipant{

        private int id=-1;

        /**
         * The only field holds a list id.
         */
        public RemoveParticipant(int listId){
            this.id=listId;
        }
        public int getListId(){
            return id;
        }
    }

    public static class GetListSettings{

        private int id=-1;
        private int ad;

        /**
         * Requests a list's settings; added is stored as 1 or 0.
         */
        public GetListSettings(int listId,boolean added){
            this.id=listId;
            this.ad=added?1:0;
        }

        public boolean isAdded(){
            return ad!=0;
        }

        public int getListId(){
            return id;
        }
    }

    public static class SetListSettings{

        private int id=-1;
        private int ad;
        private ListSettings ls;

        /**
         * Keeps the given settings object as passed.
         */
        public SetListSettings(int listId,boolean added,ListSettings listSettings){
            this.id=listId;
            this.ad=added?1:0;
            this.ls=listSettings;
        }

        /**
         * Builds the settings from two flags instead of taking a ready object.
         */
        public SetListSettings(int listId,boolean added,boolean notifyYes,boolean notifyDelivery){
            this.id=listId;
            this.ad=added?1:0;
            this.ls=new ListSettings(notifyYes,notifyDelivery);
        }

        public boolean isAdded(){
            return ad!=0;
        }

        public int getListId(){
            return id;
        }
        public ListSettings getListSettings(){
            return ls;
        }
    }

    public static class ListSettings{

        private int v=-1;
        private int ny;
        private int nyd;

        public ListSettings(boolean notifyYes,boolean notifyDelivery){
            // Every instance made here carries v = 59, which getValue returns.
            this.v=59;
            this.ny=notifyYes?1:0;
            this.nyd=notifyDelivery?1:0;
        }

        public boolean isNotifyYes(){
            return ny!=0;
        }
        public boolean isNotifyDelivery(){
            return nyd!=0;
        }
        public int getValue(){
            return v;
        }
    }

    public static class RenameList{

        private int id=-1;
        private String nm;
        private long tm;
        private int ad;

        /**
         * Carries the new name and the time passed by the caller.
         */
        public RenameList(int listId,boolean added,String name,long time){
            this.id=listId;
            this.ad=added?1:0;
            this.nm=name;
            this.tm=time;
        }

        public boolean isAdded(){
            return ad!=0;
        }

        public int getListId(){
            return id;
        }

        public String getName(){
            return nm;
        }

        public long getTime(){
            return tm;
        }
    }

    public static class DeleteList{

        private int id=-1;
        private long tm;

        public DeleteList(int listId){
            this.id=listId;
            // Stamped with the current time at construction; no getter here returns it.
            this.tm=System.currentTimeMillis();
        }

        public int getListId(){
            return id;
        }
    }

    ///////////////////////////////////

    public static class ACK{
        int ak;
        int ai;
        String fcm;
        /**
         * Acknowledged sequence and part index, plus a token; getters return each field unchanged.
         */
        public ACK(int ackSeq,int ackIndex,String fcmToken){
            this.ak=ackSeq;
            this.ai=ackIndex;
            this.fcm=fcmToken;
        }
        public int getAckSeq(){
            return ak;
        }
        public int getAckIndex(){
            return ai;
        }
        public String getFcmToken(){
            return fcm;
        }
    }

    ///////////////////////////////////

    public static class GcmInit{

        private int cid=-1;
        private long tm=0;
        private String hl;
        private String hr;
        private String aid;
        private String pk;
        private String fcm;

        /**
         * Stores both hashes, but only hashLeft has a getter here.
         */
        public GcmInit(int chatId,long time, String hashLeft, String hashRight, String appId, String publicKey,String fcmToken){
            this.cid=chatId;
            this.tm=time;
            this.hl=hashLeft;
            this.hr=hashRight;
            this.aid=appId;
            this.pk=publicKey;
            this.fcm=fcmToken;
        }
        public String getAppId() {
            return aid;
        }

        public int getChatId(){
            return cid;
        }

        public long getTime(){
            return tm;
        }

        public String getFcmToken() {
            return fcm;
        }

        public String getHashLeft() {
            return hl;
        }

        public String getPublicKey() {
            return pk;
        }
    }

    ///////////////////////////////////

    public static class ShareListInit{
        /**
         * Only id is read in this file, by removeAcked after it decodes the object from JSON; from
         * is public.
         */
        private int cid;
        private String hl;
        private String hr;
        private int kx;
        private long tm;
        private int id;
        public String from;

        public int getListId(){
            return id;
        }
    }

    ///////////////////////////////////

    public static class Sort{

        private int id=-1;
        private long tm;
        private int ad;
        private int so;

        /**
         * Package-private constructor, as in the color classes below.
         */
        Sort(int listId,boolean added,long time,int sortOrder){
            this.id=listId;
            this.ad=added?1:0;
            this.tm=time;
            this.so=sortOrder;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        int getListId(){
            return id;
        }
        int getSortOrder(){
            return so;
        }
        long getTime(){
            return tm;
        }
    }

    public static class ColorMapping{

        private int id=-1;
        private long tm;
        private int ad;
        /**
         * The array is kept as passed, not copied.
         */
        private int[] cm;

        ColorMapping(int listId,boolean added,long time,int[] colorMap){
            this.id=listId;
            this.ad=added?1:0;
            this.tm=time;
            this.cm=colorMap;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        int getListId(){
            return id;
        }
        int[] getColorMap(){
            return cm;
        }
        long getTime(){
            return tm;
        }
    }

    public static class ColorSorting{

        private int id=-1;
        private long tm;
        private int ad;
        /**
         * Kept as passed, not copied.
         */
        private int[] cs;
        ColorSorting(int listId,boolean added,long time,int[] colorSorts){
            this.id=listId;
            this.ad=added?1:0;
            this.tm=time;
            this.cs=colorSorts;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        int getListId(){
            return id;
        }
        int[] getColorSorts(){
            return cs;
        }
        long getTime(){
            return tm;
        }
    }

    public static class ColorLabels{

        private int id=-1;
        private long tm;
        private int ad;
        /**
         * Kept as passed, not copied.
         */
        private String[] cl;
        ColorLabels(int listId,boolean added,long time,String[] colorLabels){
            this.id=listId;
            this.ad=added?1:0;
            this.tm=time;
            this.cl=colorLabels;
        }

        public boolean isAdded(){
            return ad!=0;
        }
        int getListId(){
            return id;
        }
        String[] getColorLabels(){
            return cl;
        }
        long getTime(){
            return tm;
        }
    }

    ///////////////////////////////////

    public static class MultiCmd{

        /**
         * Wrapper so one JSON object carries a number's whole command list under the key v.
         */
        public class VecCmd{
            Vector<Cmd> v=new Vector<>();
        }

        /**
         * c1 selects the handler in dispatch, and j is the payload string handed to it.
         */
        public class Cmd{
            int c1,c2;
            String j;
            Cmd(int cmdType,int cmdArg,String payload){
                this.c1=cmdType;
                this.c2=cmdArg;
                this.j=payload;
            }
        }

        /**
         * Commands grouped by number; stays null until the first add.
         */
        private TreeMap<String,VecCmd> mapcmd;

        public void add(String telno,int cmdType,int cmdArg,String payload){
            addCmd(telno,new Cmd(cmdType,cmdArg,payload));
        }
        /**
         * Appends to the number's list, keeping call order within each number.
         */
        public void addCmd(String telno,Cmd cmd){
            if(mapcmd==null)mapcmd=new TreeMap<>();
            VecCmd vc = mapcmd.get(telno);
            if(vc==null)vc=new VecCmd();
            vc.v.add(cmd);
            mapcmd.put(telno,vc);
        }

        /**
         * Sends rather than stores: one CommandSender.sendText per number, with that number's
         * command list as JSON. Nothing happens if no command was added.
         */
        public void save(Context context){
            if(mapcmd!=null){
                CommandSender sender = new CommandSender(context);
                for(Map.Entry<String,VecCmd> entry:mapcmd.entrySet()) {
                    String json=new Gson().toJson(entry.getValue());
                    sender.sendText(entry.getKey(),json);
                }
            }
        }

        /**
         * Parses a received list and calls the handler for command types 4, 6 and 7 (add, delete,
         * modify item), ignoring other types. Handlers get a fresh MultiCmd to queue replies into,
         * and save sends those replies through the handler's ctx after every command has run. JSON
         * that parses to null, or a list without v, calls no handler.
         */
        public void dispatch(IncomingCommandHandler handler,String telno,String json){
            MultiCmd multiCmd=new MultiCmd();
            VecCmd vecCmd=new Gson().fromJson(json,VecCmd.class);
            if(vecCmd!=null && vecCmd.v!=null){
                for(Cmd cmd:vecCmd.v){
                    switch(cmd.c1){
                        case 4:
                            handler.handleAddItem(multiCmd,telno,cmd.j);
                            break;
                        case 6:
                            handler.handleDelItem(multiCmd,telno,cmd.j);
                            break;
                        case 7:
                            handler.handleModifyItem(multiCmd,telno,cmd.j);
                            break;
                    }
                }
            }
            multiCmd.save(handler.ctx);
        }
    }

    ///////////////////////////////////

}
