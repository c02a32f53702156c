package com.vd.tyrix.remote;

/**
 * What is needed to reach one remote host; each protocol has its own record.
 */
public interface RemoteConnectionSpec {
}
