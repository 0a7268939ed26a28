/*
 * Keeps an ID together with the priority that android.os.Process.getThreadPriority reported for it
 * when the object was built.
 */
package com.melrato.keybutler.util.process_handle;

public class Process_Handler {
    private int ProcessID;
    private int Priority_Level;

    public Process_Handler(int pID){
        ProcessID=pID;
        Priority_Level= android.os.Process.getThreadPriority(pID);
    }

    public int getID(){
        return ProcessID;
    }

    public int getLevel(){
        return Priority_Level;
    }
}
