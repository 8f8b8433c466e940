/*
 * Runs one or more commands by starting "su" (root) or "sh" and writing each command to the
 * shell's standard input, then "exit". Both output streams are drained, and the exit code is taken
 * from the process. Callers get a CommandResult whose exit code is -1 when nothing ran or an
 * exception occurred. hasRootAccess is a thin check built on the same path. It asks su to echo and
 * treats exit code 0 as root being granted.
 */
package com.garsadex.pocket.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 以sh或su方式执行指令的工具类
 * 
 */
public class RootShell {

    /**
     * exitCode is -1 on failure; output and errorOutput hold the read lines joined without
     * separators, or null when output was not requested.
     */
    public static class CommandResult {
        public int exitCode;
        public String output;
        public String errorOutput;
        
        public CommandResult(int exitCode, String output, String errorOutput) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorOutput = errorOutput;
        }
    }
	
    /**
     * 判断是否拥有root权限
     * @return
     */
    public static boolean hasRootAccess() {
    	// Output is not kept, since only the exit code matters; a denied or missing su makes exec
    	// throw or the shell exit non-zero.
    	return execute("echo root", true, false).exitCode == 0;
    }
    
    /**
     * 默认执行指令并获取返回值
     * @param command String 指令
     * @param useRoot boolean 使用root权限
     * @return CommandResult
     */
    public static CommandResult execute(String command, boolean useRoot) {
    	return execute(command, useRoot, true);
    }
    
    /**
     * 自定义执行指令并选择是否获取返回值
     * @param command String 指令
     * @param useRoot boolean 使用root权限
     * @param getOutput boolean 是否需要输出指令返回值
     * @return CommandResult
     */
    public static CommandResult execute(String command, boolean useRoot, boolean getOutput) {
        return executeCommands(new String[] {command}, useRoot, getOutput);
    }
    
    /**
     * 执行指令数组
     * @param commands
     * @param useRoot
     * @return
     */
    public static CommandResult executeCommands(String[] commands, boolean useRoot, boolean getOutput) {
        if (commands == null || commands.length == 0) {
            // An empty or null command array never starts a process.
            return new CommandResult(-1, null, null);
        }
        
        Process process = null;
        DataOutputStream dos = null;
        BufferedReader results = null;
        BufferedReader errorResults = null;
        StringBuilder outputBuilder = null;
        StringBuilder errorOutputBuilder = null;
        int exitCode = -1;
        
        try {
            // Commands run inside one shell session, so state such as the working directory
            // carries from one command to the next.
            process = Runtime.getRuntime().exec(useRoot ? "su" : "sh");
            dos = new DataOutputStream(process.getOutputStream());
            for (String comamnd : commands) {
                // Null entries in the array are skipped; each command is ended with a newline so
                // the shell runs it.
                if (comamnd != null) {
                    dos.write(comamnd.getBytes());
                    dos.writeBytes("\n");
                    dos.flush();
                }
            }
            // Without "exit" the shell would keep waiting on standard input, and the read loops
            // below would not end.
            dos.writeBytes("exit\n");
            dos.flush();
            
            // Both output streams are read to their end before waiting for the exit, the error
            // stream on a thread of its own: a shell whose output fills a pipe blocks and never
            // exits. What is read is kept only when output is requested.
            if (getOutput) {
                outputBuilder = new StringBuilder();
                errorOutputBuilder = new StringBuilder();
            }
            results = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            errorResults = new BufferedReader(new InputStreamReader(
                    process.getErrorStream()));
            // Final copies let the anonymous thread use the reader and the builder; the builder is
            // null when output is not kept.
            final BufferedReader errorReader = errorResults;
            final StringBuilder errorBuilder = errorOutputBuilder;
            Thread errorDrain = new Thread() {
                @Override
                public void run() {
                    try {
                        String errorLine;
                        while ((errorLine = errorReader.readLine()) != null) {
                            if (errorBuilder != null) {
                                errorBuilder.append(errorLine);
                            }
                        }
                    } catch (IOException e) {
                        // 管道已关闭
                    }
                }
            };
            errorDrain.start();
            String line;
            // Lines are appended without their line breaks, so "a" then "b" becomes "ab".
            while ((line = results.readLine()) != null) {
                if (outputBuilder != null) {
                    outputBuilder.append(line);
                }
            }
            // The join makes sure errorOutputBuilder is complete before it is read for the result.
            errorDrain.join();
            // Any exception, including an interrupt during join or waitFor, leaves exitCode at -1.
            exitCode = process.waitFor();
        } catch (Exception e) {
            // 执行失败时返回已取得的结果
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (results != null) {
                    results.close();
                }
                if (errorResults != null) {
                    errorResults.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                // The process is destroyed on every path, after the streams are closed.
                process.destroy();
            }
        }
        
        return new CommandResult(exitCode, (outputBuilder == null) ? null : 
            outputBuilder.toString(), (errorOutputBuilder == null) ? null : errorOutputBuilder.toString());
    }
}
