/*
 * Base type for server operations that can be stored and retried. Each request gets a random id
 * and a creation date, counts how many times it has run, split by whether it was pending, and
 * sorts by creation date. The context and storage handles are transient, so they are left out of
 * the serialized form. A request read back from JSON needs initTransientFields before execute()
 * can use them.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Bytes;

import java.util.Date;
import java.util.UUID;

public abstract class Request implements Comparable<Request>
{
    transient Context mContext;
    transient Infos mInfos;
    transient CoreDB mCoreDB;
    transient VisibleEventKeeper mVisibleEventKeeper;

    public final String id;
    public final Operation operation;
    public int executeCountWhilePending = 0;
    public int executeCountWhileNotPending = 0;
    public final Date createDate;
    /**
     * Set only by setPending, and nothing here clears it.
     */
    protected boolean isPending = false;

    Request(Operation operation) {
        this.id = UUID.randomUUID().toString();
        this.createDate = new Date();
        this.operation = operation;
    }

    void initTransientFields(Context context) {
        mContext = context;
        mInfos = Infos.singleton(context);
        mCoreDB = CoreDB.singleton(context);
        mVisibleEventKeeper = VisibleEventKeeper.singleton(context);
    }

    /**
     * The shown subclasses call this first to record the attempt and then return their own API
     * result; SUCCESS is returned only when a subclass does not override execute.
     */
    public Result execute(){
        if(isPending){
            executeCountWhilePending++;
        }else {
            executeCountWhileNotPending++;
        }

        return Result.SUCCESS;
    }

    @Override
    public int compareTo(Request another) {
        return createDate.compareTo(another.createDate);
    }

    public void setPending() {
        isPending = true;
    }

    public boolean isPending() {
        return isPending;
    }

    /**
     * Compares the hex string of each client's FID with fid exactly, so fid must use the same hex
     * format. Returns the first match, or null when no client matches.
     */
    Client getClientByFID(Client[] clients, String fid){
        for (Client client : clients){
            if (Bytes.toHexString(client.FID()).equals(fid)){
                return client;
            }
        }
        return null;
    }
}
