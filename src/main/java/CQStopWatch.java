/**
 * Measures the time since it was made.
 */
public class CQStopWatch
{
	private final long start;

	public CQStopWatch()
	{
		start = System.nanoTime();
	}

	// seconds since the watch was made
	public double elapsedTime()
	{
		// nanoTime only counts intervals, so only the difference means anything; 1500000000 ns
		// gives 1.5 s.
		return (System.nanoTime() - start) / 1000000000.0;
	}
}
