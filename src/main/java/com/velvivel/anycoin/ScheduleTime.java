package com.velvivel.anycoin;

public class ScheduleTime {

    private static final ScheduleTime ourInstance = new ScheduleTime();
    private long _deltaT = 50;
    private long _lastTimeAssigned = 0;

    private ScheduleTime() {

    }

    public static ScheduleTime getInstance() {
        return ourInstance;
    }

    /**
     * Returns the delay in milliseconds before the next scheduled task,
     * keeping consecutive tasks at least _deltaT apart.
     */
    long getTimeForNextScheduling() {

        long waitTime = 0;
        long currTime = System.currentTimeMillis();
        // if the last assigned time is already past, start from now
        if (_lastTimeAssigned - currTime < 0)
            _lastTimeAssigned = currTime;
        else
            waitTime = (_lastTimeAssigned - currTime);

        // Example: if the last slot is 30 ms ahead, the wait is 30 + 50 = 80 ms. If that slot is
        // already past, the wait is exactly 50 ms.
        waitTime += _deltaT;
        _lastTimeAssigned = currTime + waitTime;

        return waitTime;
    }


}
