/*
 * Plain holders for the network and app-state events handed to AoqDeviceMonitor.Delegate, and
 * three enums that each carry a fixed integer code read through getValue.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import androidx.annotation.Nullable;

public class AoqDeviceMonitorTypes {

    public static class NetStatusInfo {
        /**
         * Both fields are public, mutable and may be null, so receivers must check them before
         * use.
         */
        public NetStatusInfo(@Nullable AoqNetReachability reachability, @Nullable AoqNetType netType) {
            this.reachability = reachability;
            this.netType = netType;
        }

        public @Nullable AoqNetReachability reachability;
        public @Nullable AoqNetType netType;
    }

    public static class AppStateInfo {
        public AppStateInfo(@Nullable AoqAppRunState runState) {
            this.runState = runState;
        }

        public @Nullable AoqAppRunState runState;
    }

    public enum AoqNetReachability {
        /**
         * Codes run 0 to 2, so AoqNetReachabilityDisconnected.getValue() returns 2.
         */
        AoqNetReachabilityUnknown(0),            // 未知
        AoqNetReachabilityConnected(1),            // 已连接
        AoqNetReachabilityDisconnected(2);        // 断开

        private final int value;

        AoqNetReachability(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqNetType {
        /**
         * The Unknown constant is code 0 here and in the other two enums;
         * AoqNetTypeWiFi.getValue() returns 5.
         */
        AoqNetTypeUnknown(0),                // 未知网络
        AoqNetType2G(1),                    // 2G
        AoqNetType3G(2),                        // 3G
        AoqNetType4G(3),                        // 4G
        AoqNetType5G(4),                        // 5G
        AoqNetTypeWiFi(5);                   // Wi-Fi

        private final int value;

        AoqNetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqAppRunState {
        /**
         * Codes run 0 to 2, so AoqAppRunStateBackground.getValue() returns 2.
         */
        AoqAppRunStateUnknown(0),
        AoqAppRunStateForeground(1),
        AoqAppRunStateBackground(2);

        private final int value;

        AoqAppRunState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
