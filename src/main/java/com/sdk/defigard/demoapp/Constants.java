package com.sdk.defigard.demoapp;

/**
 * Message codes must stay distinct from each other; string keys are matched exactly, so changing a
 * value breaks any sender or receiver still using the old text.
 */
public interface Constants {
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    int MESSAGE_CONNECTION_STATUS = 6;

    // Data transmission control message
    int MESSAGE_DATA_TRANSMISSION_CONTROL = 7;

    String DEVICE_NAME = "device_name";
    String TOAST = "toast";
    String CONNECTION_STATUS = "connection_status";

    // Data transmission control constants
    String DATA_TRANSMISSION_ACTION = "data_transmission_action";

    // Data transmission action types for coordinator alerts
    String ACTION_STOP_TRANSMISSION = "stop_transmission";
    String ACTION_RESUME_TRANSMISSION = "resume_transmission";
    String ACTION_RESTART_DATA_STREAMING = "restart_data_streaming";
}
