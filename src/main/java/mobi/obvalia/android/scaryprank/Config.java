package mobi.obvalia.android.scaryprank;

/**
 * Configuration class.
 */
public class Config {

    /**
     * Default milliseconds we can wait before starting the prank.
     */
    public static final long[] WAIT_TIMES = new long[]{
            5*1000
            ,10*1000
            ,30*1000
            ,60*1000
            ,5*60*1000
            ,10*60*1000
            ,30*60*1000
            ,60*60*1000
    };

    /**
     * Spinner position i selects prank id PRANKS[i]; the ids are the case labels in PrankActivity.
     */
    public static final int[] PRANKS = new int[]{
            0,
            2,
            3,
            1
    };


}
