/*
 * Decides whether the calling process is the app's main process by comparing its name with the
 * package name. A null package name counts as the main process. On API 28 and later the answer
 * comes only from Application.getProcessName. On older versions it reads the first line of
 * /proc/<pid>/cmdline. If that yields no name, it looks for this pid in ActivityManager's list of
 * running processes, and last it checks ApplicationInfo.processName.
 */
package com.ralvitix.unity.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessUtils {

    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        if (packageName == null) {
            return true;
        }

        // A labelled block, so that break LowVersionLoop jumps past the cmdline read to the
        // ActivityManager fallback.
        LowVersionLoop:
        {
            //android 9 之后可以直接获取
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String currentProcessName = Application.getProcessName();
                // A null process name compares unequal and gives false.
                return packageName.equals(currentProcessName);
            } else {
                //Android 9 之前读取 /proc/<pid>/cmdline 获取
                File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
                if (!file.exists() || file.isDirectory()) {
                    //文件不存在 或者 是目录
                    break LowVersionLoop;
                }

                //读取文件中的名字
                String firstLine = null;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    firstLine = reader.readLine();
                    if (firstLine != null && firstLine.length() > 0) {
                        // trim() removes characters up to U+0020, so the NUL padding after the
                        // name in cmdline is removed before the compare.
                        firstLine = firstLine.trim();
                        return packageName.equals(firstLine);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally, so the file is released whether the read returned, failed
                    // or gave an empty line; close errors are only printed.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //如果上面读取方法获取失败，则使用 getRunningAppProcesses() 进行获取
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                ActivityManager activityManager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager
                            .getRunningAppProcesses();
                    if (processInfoList != null) {
                        for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
                            // Only the entry for this process's pid decides the result; if none
                            // matches, control falls to the final check.
                            if (process.pid == android.os.Process.myPid()) {
                                return packageName.equals(process.processName);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // Final check: compares the package name with the process name declared in
        // ApplicationInfo.
        return packageName.equals(context.getApplicationInfo().processName);
    }
}
