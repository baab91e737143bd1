/*
 * Starts periodic diagnostic logging. Each call creates a daemon Timer that fires at once and then
 * every 60 seconds, runs a root shell command through Misc and logs its output lines. Because the
 * threads are daemons, they do not keep the process alive.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileUtils {
    private static final long MEGABYTE = 1024L * 1024L;

    public static void startMemLogging(){
        new Timer("MemoryProfile", true).schedule(new TimerTask() {

            @Override
            public void run() {
                ArrayList<String> res = new ArrayList<>();
                Misc.execCmdSingleQuotedSU("dumpsys meminfo", res);
                Log.d("ANYSIGN-MEMINFO", TextUtils.join("\n", res));
            }
        }, 0, 60 * 1000);
    }
    public static void startLsofLogging(){
        new Timer("LsofProfile", true).schedule(new TimerTask() {

            @Override
            public void run() {
                int pid = android.os.Process.myPid();
                ArrayList<String> res = new ArrayList<>();
                // Single quotes keep $( ) and $_any_open unexpanded until the root shell runs
                // them; it then counts the lines lsof prints for this pid.
                Misc.execCmdSingleQuotedSU("_any_open=$(lsof -p " + Integer.toString(pid) + "); wc -l <<< $_any_open", res);
                for (String s : res)
                    Log.d("ANYSIGN-LSOF", "FILES OPEN COUNT: " + s);
            }
        }, 0, 60 * 1000);
    }
}
