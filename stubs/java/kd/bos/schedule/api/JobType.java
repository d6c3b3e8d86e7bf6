// Stand-in for the host platform's job type enum (kd.bos.schedule.api).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
