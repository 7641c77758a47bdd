/*
 * Names two triggers for collecting ANR traces, a system SIGQUIT or a Java-side ANR signal, each
 * with a numeric type.
 */
package evdato;

public enum CrashSignal {

    signal_receive_sigquit(0, "接收到系统的sigquit信号才开始收集anr的trace"),
    signal_receive_java_catch_anr(1, "接收到来自java层的anr信号才开始收集anr的trace");

    public int type;
    public String explain;

    CrashSignal(int type, String explain) {
        this.type = type;
        this.explain = explain;
    }
}
