package unnamed;

import java.util.Vector;

public final class MemoryTuner extends RecordCodec
{

	/**
	 * Device memory class; -1 when it has not been determined.
	 */
	public static int memoryLevel = -1;

	public static int memoryHint = 0;

	/**
	 * Take the figure from Runtime.freeMemory() instead of probing
	 * with allocations.
	 */
	public static boolean useFreeMemory = false;

	/**
	 * Skip the allocation probe while a positive memory figure is already known.
	 */
	public static boolean memoryProbed = false;

	/**
	 * Largest number of 8 KiB blocks allocated by the probe.
	 */
	public static int probeVectorSize = 384;

	public static boolean memoryCheckDisabled = false;

	public static boolean memoryLimitFlag = false;

	public static boolean lowMemory = false;

	public static boolean memorySafe = false;

	public static boolean adjustedFlag = false;

	public static boolean probeRetryFlag = false;

	public static String memoryNote;

	public static String memoryStatusLabel;

	public static boolean probeStarted = false;
	public static int lastProbeResult = -1;
	public static int lastMemoryResult = -1;
	public static boolean probeDone = false;
	public static boolean probeFailed = false;
	public static boolean probeSkipped = false;
	public static boolean probeForced = false;

	public static int memoryCounter = 0;

	public MemoryTuner ()
	{
		super (0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Estimates the available heap, either from Runtime.freeMemory() or by
	 * allocating 8 KiB blocks until the limit is reached or an allocation fails.
	 */
public static void probeMemory ()
{
	System.gc ();

	if (MemoryTuner.useFreeMemory)
	{
	    // The free-memory figure is scaled by 10/8, so 800000 free bytes are reported as 1000000.
	    availableMemory = (Runtime.getRuntime().freeMemory() * 10) >> 3;
	} else if (!MemoryTuner.memoryProbed || availableMemory <= 0)
	{
		Vector arbitraryObjects = new Vector (MemoryTuner.probeVectorSize);
		int iter = 0;
		try
		{
			System.gc ();
			// At most probeVectorSize blocks are allocated; with 384 that is 384 blocks.
			while (arbitraryObjects.size () < MemoryTuner.probeVectorSize)
			{
				arbitraryObjects.addElement (new byte [8192]);
				iter ++;
			}
		} catch (Throwable exc)
		{
			// an allocation failure ends the probe
		}
		
		System.gc ();
		
		// Each completed block adds 8192 bytes; 100 blocks give 4 + 819200 = 819204. A probe with
		// no completed block still yields 4, which keeps the figure positive.
		availableMemory = 4 + (iter << 13);
		
		if (MemoryTuner.memoryLevel == 6)
		{
			// At level 6 the reported free memory is used when it exceeds the probed figure.
			availableMemory = Math.max (availableMemory, Runtime.getRuntime().freeMemory ());
		}

	} else
	{
		// a figure is already known
		return;
	}

	// Low-memory mode is set only at level 0, with a probe limit of at least 256 blocks and less
	// than 2 MiB found.
	if (MemoryTuner.memoryLevel == 0 &&
	    MemoryTuner.probeVectorSize >= 256 &&
	    availableMemory < (2 * 1024 * 1024))
	{
	    lowMemoryMode = true;
	}
}

}
