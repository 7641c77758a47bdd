/*
 * Lists the two triggers for ANR trace collection, a system SIGQUIT or a Java-layer ANR signal,
 * with type codes 0 and 1.
 */
package evdato;

public enum AnrSignalType
{
    signal_receive_sigquit(0, "接收到系统的sigquit信号才开始收集anr的trace"),
    signal_receive_java_catch_anr(1, "接收到来自java层的anr信号才开始收集anr的trace");


    public String explain;
    public int type;

    AnrSignalType(int type, String explain) {
        this.type = type;
        this.explain = explain;
    }

}
