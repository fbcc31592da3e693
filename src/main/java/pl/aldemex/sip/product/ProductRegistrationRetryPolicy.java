package pl.aldemex.sip.product;

/**
 * Decyduje o ponawianiu jednorazowego żądania rejestracji SIP.
 */
public final class ProductRegistrationRetryPolicy {
    /**
     * Wewnętrzna porażka backendu bez kodu odpowiedzi SIP.
     * Ujemna wartość leży poza przestrzenią kodów SIP.
     */
    public static final int LOCAL_BACKEND_FAILURE = -7;
    /** Lokalne przekroczenie czasu oczekiwania na odpowiedź rejestrara. */
    private static final int LOCAL_TIMEOUT = -15;
    /** Nazwa rejestrara nie rozwiązała się przez DNS. */
    private static final int LOCAL_DNS_FAILURE = -16;
    /** Ścieżka do rejestrara jest nieosiągalna. */
    private static final int LOCAL_PATH_UNREACHABLE = -17;
    /** Backend jest tymczasowo niedostępny. */
    private static final int ERROR_BACKEND_UNAVAILABLE = -6;

    /** Opóźnienia po kolejnych nieobsługiwanych porażkach. */
    private static final long[] DELAYS_MILLIS = {
            15_000L,
            30_000L,
            60_000L,
            120_000L
    };
    /** Szybkie opóźnienia dla lokalnej porażki backendu. */
    private static final long[] LOCAL_DELAYS_MILLIS = {
            1_000L,
            2_000L,
            5_000L,
            10_000L,
            30_000L,
            60_000L
    };

    /**
     * Each schedule keeps its own index, so failures of one kind do not advance the delay for
     * another kind.
     */
    private int nextLocalDelayIndex;
    private int nextDelayIndex;
    private int nextSlowDelayIndex;
    private boolean immediatePathRecoveryUsed;
    private boolean fastRenewalRetryUsed;
    private boolean fastRenewalRetryActive;
    /** Opóźnienia dla trwałych odrzuceń rejestrara. */
    private static final long[] SLOW_DELAYS_MILLIS = {
            60_000L,
            120_000L
    };

    /** Zwraca opóźnienie przed ponowieniem rejestracji po danej porażce. */
    public synchronized long nextDelayMillis(int statusCode) {
        return nextDelayMillis(statusCode, false);
    }

    /**
     * Oznacza, czy porażka nastąpiła po wcześniej potwierdzonej rejestracji działającego procesu.
     */
    public synchronized long nextDelayMillis(int statusCode, boolean wasConfirmedInThisRuntime) {
        // Callers must pass only codes accepted by shouldRetry; 2xx, 1xx and unknown negative
        // codes throw.
        if (!shouldRetry(statusCode)) {
            throw new IllegalArgumentException("Not a registration failure");
        }
        // This is assigned on every call, so after any other failure the next 401 shows its error
        // again. The 3-second retry happens at most once until reset.
        fastRenewalRetryActive = statusCode == 401
                && wasConfirmedInThisRuntime
                && !fastRenewalRetryUsed;
        if (fastRenewalRetryActive) {
            fastRenewalRetryUsed = true;
            // Jednorazowe szybkie ponowienie po 401 w tym runtime.
            return 3_000L;
        }
        if (statusCode == LOCAL_BACKEND_FAILURE) {
            int index = nextLocalDelayIndex;
            // The index stops at the last entry. Repeated local backend failures wait 1, 2, 5, 10,
            // 30 and 60 s, then 60 s from then on.
            if (nextLocalDelayIndex < LOCAL_DELAYS_MILLIS.length - 1) nextLocalDelayIndex++;
            return LOCAL_DELAYS_MILLIS[index];
        }
        // Pojedyncze natychmiastowe ponowienie przy nieosiągalnej ścieżce.
        if (statusCode == LOCAL_PATH_UNREACHABLE && !immediatePathRecoveryUsed) {
            immediatePathRecoveryUsed = true;
            return 0L;
        }
        // Odpowiedzi 3xx–6xx poza 408 i 5xx używają wolnego harmonogramu.
        if (statusCode >= 300 && statusCode <= 699 && statusCode != 408
                && (statusCode < 500 || statusCode > 599)) {
            int index = nextSlowDelayIndex;
            if (nextSlowDelayIndex < SLOW_DELAYS_MILLIS.length - 1) nextSlowDelayIndex++;
            return SLOW_DELAYS_MILLIS[index];
        }
        // The default covers 408, 5xx, timeouts, DNS failures, backend unavailable and repeated
        // unreachable paths: 15, 30, 60 and 120 s, then 120 s from then on.
        int index = Math.min(nextDelayIndex, DELAYS_MILLIS.length - 1);
        if (nextDelayIndex < DELAYS_MILLIS.length - 1) {
            nextDelayIndex++;
        }
        return DELAYS_MILLIS[index];
    }

    /** Resetuje stan ponawiania. */
    public synchronized void reset() {
        nextLocalDelayIndex = 0;
        nextDelayIndex = 0;
        nextSlowDelayIndex = 0;
        immediatePathRecoveryUsed = false;
        fastRenewalRetryUsed = false;
        fastRenewalRetryActive = false;
    }

    /** 403 zawsze pokazuje błąd; 401 tylko poza szybkim ponowieniem. */
    public synchronized boolean showAuthorizationError(int statusCode) {
        // This reads the flag set by the last nextDelayMillis call, so call it after that call for
        // the same failure.
        return statusCode == 403 || (statusCode == 401 && !fastRenewalRetryActive);
    }

    /**
     * Codes -6, -7 and -15 to -17, plus every SIP 3xx to 6xx response, count as retryable.
     */
    public static boolean shouldRetry(int statusCode) {
        return statusCode == LOCAL_BACKEND_FAILURE
                || statusCode == LOCAL_TIMEOUT
                || statusCode == LOCAL_DNS_FAILURE
                || statusCode == LOCAL_PATH_UNREACHABLE
                || statusCode == ERROR_BACKEND_UNAVAILABLE
                || (statusCode >= 300 && statusCode <= 699);
    }
}
