/*
 * Holds process-wide network and work flags in one eagerly created instance, starting ONLINE and
 * IDLE. Code that shares these flags reads and sets them through getInstance.
 */
package com.velvivel.anycoin;

public class AppStatus {

    public enum NetworkStatus {ONLINE, OFFLINE}
    public enum WorkStatus {IDLE, BUSY}

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppStatus ourInstance = new AppStatus();

    private NetworkStatus _networkStatus;
    private WorkStatus _workStatus;

    private AppStatus() {
        _networkStatus = NetworkStatus.ONLINE;
        _workStatus = WorkStatus.IDLE;
    }

    public static AppStatus getInstance() {
        return ourInstance;
    }

    // MARK: - NetworkStatus

    public void setNetworkStatus(NetworkStatus networkStatus) {
        _networkStatus = networkStatus;
    }

    public NetworkStatus getNetworkStatus() {
        return _networkStatus;
    }

    // MARK: - WorkStatus

    public void setWorkStatus(WorkStatus workStatus) {
        _workStatus = workStatus;
    }

    public WorkStatus getWorkStatus() {
        return _workStatus;
    }

}
