package evdato.lib;

public final class R {
    /**
     * It doesn't make sense to instantiate this class.
     */
    private R() {
    }
}
