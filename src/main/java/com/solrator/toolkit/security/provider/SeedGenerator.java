/*
 * Produces 80-byte seeds by hashing free and total memory, the clock and the caller's bytes
 * together with extra entropy. The first getStrongSeed call, under a static lock, gathers that
 * entropy from clock-tick timing loops. getTimingSeed drives that work through measureTimings,
 * searchTimings and updateLevel, and its result becomes the master seed of the shared static
 * X917Random. Later calls draw their extra bytes from that generator through getMetaSeed. The
 * timing search keeps per-instance tables and counters, so getTimingSeed is synchronized and
 * clears the counters on each call.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;

import java.security.SecureRandom;

public final class SeedGenerator extends iaik.security.random.SeedGenerator {
    public SeedGenerator() {
        // The license check runs before any seed can be requested from this instance.
        Entrust.verifyLicense();
    }

    @Override
    public byte[] getSeed() {
        return getStrongSeed(null);
    }

    @Override
    public int[] getStatus() {
        int[] tmp = new int[2];
        // Minimum entropy will be 20 bytes
        tmp[0] = 160;
        // Both figures claim 160 bits, matching the comment above.
        tmp[1] = 160;
        return tmp;
    }

    public byte[] getStrongSeed(byte[] in) {
        ExtendedHasher md = null;
        // Once seeded is set, the static random exists, so getMetaSeed can be used without taking
        // the lock.
        if (seeded == true) {
            ByteArray seed = new ByteArray();

            seed.append(getMemorySeed());
            seed.append(getCurrentTimeSeed());
            seed.append(getMemorySeed());
            seed.append(getMetaSeed(80 * 8));
            seed.append(getMemorySeed());
            seed.append(in);

            md = new ExtendedHasher();
            md.setInput(seed.getArray());

            return md.getOutput(80, 1);
        } else {
            synchronized (lock) {
                // Rechecked under the lock so only one thread builds the X917Random. A thread that
                // loses the race falls through to the getMetaSeed path below.
                if (seeded == false) {
            		ByteArray seed = new ByteArray();
            		byte[] result;

                    seed.append(getMemorySeed());
                    seed.append(getCurrentTimeSeed());
                    // The X917Random has not yet been seeded. Complete
                    // that job now.
                    seed.append(getMemorySeed());
                    // 80 * 8 = 640 bits are requested. The target becomes 6400 and the timing seed
                    // is 80 bytes long.
                    seed.append(getTimingSeed(80 * 8));
                    seed.append(getMemorySeed());
                    seed.append(in);

                    md = new ExtendedHasher();
                    md.setInput(seed.getArray());

                    result = md.getOutput(80, 1);

                    // The same 80 bytes are both returned to this caller and used as the
                    // generator's master seed.
                    random = new X917Random(result);
                    // Set only after random is assigned; the volatile write makes random visible
                    // to threads that skip the lock.
                    seeded = true;

                    return result;
                }
            }

            ByteArray seed = new ByteArray();

            seed.append(getMemorySeed());
            seed.append(getCurrentTimeSeed());
            seed.append(getMemorySeed());
            // getMetaSeed takes a byte count, so this draws 640 bytes from the seeded generator.
            seed.append(getMetaSeed(80 * 8));
            seed.append(getMemorySeed());
            seed.append(in);
    
            md = new ExtendedHasher();
            md.setInput(seed.getArray());
    
            return md.getOutput(80, 1);
        }
    }

    public byte[] getMemorySeed() {
        // Yielding first lets other threads run, so the memory figures read next can differ from
        // call to call.
        Thread.yield();

        Runtime rt = Runtime.getRuntime();
        ByteArray free_memory = new ByteArray(rt.freeMemory());
        ByteArray total_memory = new ByteArray(rt.totalMemory());

        free_memory.append(total_memory);

        return free_memory.getArray();
    }

    public byte[] getMetaSeed(int length) {
    	byte[] result = new byte[length];
        // random is assigned only in the first-seeding path, so this must not run before
        // getStrongSeed has seeded the class.
        random.nextBytes(result);
        return result;
    }

    public byte[] getCurrentTimeSeed() {
        long time = System.currentTimeMillis();

        ByteArray tmp = new ByteArray(time);

        return tmp.getArray();
    }

    /**
     * Loops run over 0..sampleCount, so each measurement round yields 17 samples.
     */
    private static int sampleCount = 16;
    private static int tableSize = 16;
	private static int levelCount = 5;
	private static int minHits = 4;
	/**
	 * A target in bits is scaled by this factor to match the units of the weights table.
	 */
	private static int bitsPerStep = 10;
	// Entropy credited for a sample found at a given position of a table
	private static long weights[] = {0, 0, 10, 16, 20, 23, 26, 28, 30, 32,
										   33, 35, 36, 37, 38, 39, 40, 41};
	/**
	 * One move-to-front table per level for timing-loop counts; secondTable holds the measured
	 * tick sizes.
	 */
	private long[][] firstTable = new long[levelCount][tableSize];
	private long[] firstCounts = new long[levelCount];
	private long[][] secondTable = new long[levelCount][tableSize];
	private long[] secondCounts = new long[levelCount];
	/**
	 * hitCounts, timingSums and valueSums accumulate groups of samples for each level above 0.
	 */
	private long[] hitCounts = new long[levelCount];
	private long[] timingSums = new long[levelCount];
	private long[] valueSums = new long[levelCount];
    /**
     * These three are static, so every instance shares one generator and one seeding state.
     */
    private static SecureRandom random = null;
    private static volatile boolean seeded = false;
    private static Object lock = new Object();

    public synchronized byte[] getTimingSeed(int bits) {
    	long sums[] = new long[levelCount];
    	StringBuffer accumulator = new StringBuffer();
		long[] timings = new long[sampleCount + 1];
		long[] values = new long[sampleCount + 1];
		int levelCount = SeedGenerator.levelCount;

		// Only the counts are cleared, not the tables. A count of zero makes updateLevel treat old
		// table contents as empty.
		for (int i = 0; i < levelCount; i++)
			firstCounts[i] = secondCounts[i] = hitCounts[i] = timingSums[i]
																		  = valueSums[i] = sums[i] = 0;

		long target;

		// Rounds are measured until some level's credited weight reaches the target. The
		// accumulator keeps every round's samples, including sample 0, which searchTimings never
		// credits.
		do {
			measureTimings(timings, values);

			for (int i = 0; i <= sampleCount; i++)
			{
				// Every sample goes into the hashed accumulator
				accumulator.append(Long.toString(values[i]));
				accumulator.append(Long.toString(timings[i]));
		    }

			target = bits * bitsPerStep;
		} while (searchTimings(sums, target, timings, values) == false);

    	ExtendedHasher md = new ExtendedHasher();

		md.setInput(accumulator.toString().getBytes());

		// With bits = 640: target 6400, then (640 + 7) / 8 = 80 bytes of output.
		int length = (int)((target / bitsPerStep + 7) / 8);

		// bits = 0 gives target 0 and a length of 0, so at least one byte is produced.
		if (length == 0)
			length = 1;

		return md.getOutput(length, 1);
    }

    private void measureTimings(long[] timings, long[] counts)
    {
		// Each sample spins until the millisecond clock changes. timings[i] holds the number of
		// spins and counts[i] the size of the observed tick.
		for (int i = 0; i <= sampleCount; i++)
		{
	    	timings[i] = 0;

	    	long start = System.currentTimeMillis();
	    	long now;
	    	do
	    	{
	    		timings[i]++;
		        now = System.currentTimeMillis();
	    	}
	    	while (start == now);

	    	counts[i] = now - start;
		}
    }

    // Moves each sample to the front of its table and credits the weight of
    // the position where it was found; true once the level reaches the target.
    private boolean updateLevel(int level, long[] sums, long target,
    		long timing, long value, long[] firstTable, long[] firstCounts,
    		long[] secondTable, long[] secondCounts)
    {
    	long shifted = timing;
    	int index;
    	// The loop shifts each earlier entry down one slot until the value is found, then puts the
    	// value at slot 0. With table [5, 7, 9] and timing 9, the table becomes [9, 5, 7] with
    	// index 2, credited weights[2] = 10.
    	for (index = 0; index < firstCounts[level]; index++)
    		if (timing == firstTable[index])
    			break;
    		else
    		{
    			long tmp = firstTable[index];

    			firstTable[index] = shifted;
    			shifted = tmp;
    		}

		// A new value ends with index equal to the count, so it is appended and the count grows.
		// When 16 entries are full, index stays 16, the last entry drops out and weights[16] = 40
		// is credited.
		if (index < tableSize)
		{
			firstTable[index] = shifted;
			if (index == firstCounts[level])
				firstCounts[level]++;
		}

		// A repeat of the most recent value is found at index 0 and earns weights[0] = 0.
		sums[level] += weights[index];

		shifted = value;
    	for (index = 0; index < secondCounts[level]; index++)
    		if (value == secondTable[index])
    			break;
    		else
    		{
    			long tmp = secondTable[index];

    			secondTable[index] = shifted;
    			shifted = tmp;
    		}

		if (index < tableSize)
		{
			secondTable[index] = shifted;
			if (index == secondCounts[level])
				secondCounts[level]++;
		}

		sums[level] += weights[index];

		// The target is compared against this level's sum alone, not a total across levels.
		return sums[level] >= target;
    }

    // Feeds each sample into level 0 and sums over groups of minHits
    // samples into the higher levels.
    private boolean searchTimings(long[] sums, long target,
    		long[] timings, long[] values)
    {
		// Sample 0 is skipped, so 16 samples per round are credited.
		for (int i = 1; i <= sampleCount; i++)
		{
			if (updateLevel(0, sums, target, timings[i], values[i], firstTable[0],
					firstCounts, secondTable[0], secondCounts))
				return true;

			timingSums[1] += timings[i];
			valueSums[1] += values[i];
			hitCounts[1]++;

	    	for (int level = 1; level < levelCount; level++)
	    	{
	    		// A level is examined only after its lower level has passed it minHits groups.
	    		// Level 1 fires every 4 samples and level 2 every 16.
	    		if (hitCounts[level] < minHits)
	    			break;
	    		else if (level < levelCount - 1)
	    		{
	    			timingSums[level + 1] += timingSums[level];
	    			valueSums[level + 1] += valueSums[level];
	    			hitCounts[level + 1]++;
	    		}

	        	if (updateLevel(level, sums, target, timingSums[level], valueSums[level],
	        			firstTable[level], firstCounts, secondTable[level], secondCounts))
	        	{
	        		return true;
	        	}

	        	// Clearing here starts the next group of minHits at this level.
	        	hitCounts[level] = 0;
	        	timingSums[level] = 0;
	        	valueSums[level] = 0;
	    	}
		}

		return false;
    }
}
