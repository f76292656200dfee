/*
 * Reads a packed resource file from the jar, made of a table of 6-byte entries followed by each
 * entry's payload in table order, into a table keyed by entry id. It also keeps the static option
 * state (current indexes, their ranges and defaults) and the string table filled from "/langN"
 * files, and saves options, a version stamp and numbered data slots to RMS record stores. Every
 * stream helper adds the bytes it consumed to a shared progress counter, which is reported through
 * GameScreen only while beginProgress has set a positive total.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Loads resource bundles from the jar (with a table of contents),
 * loads language strings, and persists options and data to RMS.
 * All shared asset lookups go through {@link #getStreamResource}/{@link #getBytes}/etc. by ID.
 */
public final class ResourceStore
{	
	/**
	 * Name of the currently loaded file; loadResources compares against it to skip a reload.
	 */
	private String resourceName = null;
	private Hashtable resources = null;
	
	/**
	 * Indexed by string id and filled by loadStrings; each language file must supply this many
	 * lines.
	 */
	public static String[] strings = new String[112];
	public static byte languageCount = 0;
	
	/**
	 * A total of -1 disables reporting in advanceProgress.
	 */
	private static int progressTotal = -1;
	private static int progressDone = 0;

	/**
	 * Counts consecutive files from /lang0 upward and stops at the first gap. It runs before the
	 * optionFlags initializer below, so that array sees the final count.
	 */
	static
	{
		// Count the available language files
		
		while (ResourceStore.class.getResourceAsStream("/lang" + languageCount) != null)
			languageCount++;
	}
	
	/**
	 * Used as entries of list ranges, so describeOption treats them as string ids, and isOptionOn
	 * tests for RANGE_ON.
	 */
	private static final short  RANGE_ON = 16;
	private static final short  RANGE_OFF = 17;
	private static final short  RANGE_LANGUAGES = -101;
	private static final short  RANGE_PERCENT = -100;
	
	/**
	 * The arrays from here to optionFlags run in parallel, indexed by option ID.
	 */
	public static short[] optionIds =
	{
		22,
		14,
		15,
	    18,
		24,
		25,
		57,
		62,
		76,
		11
	};

	// Each range is either { RANGE_PERCENT, count, base, step }, { RANGE_LANGUAGES },
	// a list of string ids, or null for no range
	public static short[][] optionRanges =
	{
		{ RANGE_ON, RANGE_OFF },
		{ RANGE_PERCENT, 5, 1, 1 },
		{ RANGE_ON, RANGE_OFF },
		{ 19, 20, 21 },
		{ RANGE_PERCENT, 4, 0, 90 },
		{ RANGE_ON, RANGE_OFF },
		{ 58, 59, 60, 61 },
		{ RANGE_PERCENT, 3, 3, 3 },
		{ RANGE_LANGUAGES },
		null
	};

	/**
	 * applyDescriptorOptions can overwrite these from the application descriptor.
	 */
	public static byte[] defaultOptions =
	{
		0,
		2,
		0,
		1,
		0,
		0,
		0,
		0,
		0,
		0
	};
	
	/**
	 * Holds an index into each option's range, not the value itself; getOptionValue converts it.
	 * loadOptions may replace the whole array.
	 */
	public static byte[] options =
	{
		0,	
		2,	
		0,	
		1,	
		0,	
		0,	
		0,
		0,
		0,
		0
	};
	

	public static boolean[] optionFlags =
	{
		true,
		true,
		true,
		false,
		true,
		false,
		false,
		false,
		languageCount > 1,	// Only when more than one language is available
		true
	};
	
	/**
	 * For example, -1 becomes 255.
	 */
	public static final short toUnsigned(byte b)
	{
		if (b < 0)
			return (short)(b + 256);
		else
			return (short)b;
	}
		
	/**
	 * Big-endian; bytes 00 00 01 02 give 258.
	 */
	public static final int readInt(byte[] buffer, int offset)
	{
		return (toUnsigned(buffer[offset++]) << 24) | (toUnsigned(buffer[offset++]) << 16) | (toUnsigned(buffer[offset++]) << 8) | toUnsigned(buffer[offset]);
	}
	
	public static final int readShort(byte[] buffer, int offset)
	{
		return (toUnsigned(buffer[offset++]) << 8) | toUnsigned(buffer[offset]);
	}		
	
	/**
	 * Counts the 4 bytes as progress before reading them.
	 */
	public static final int readInt(InputStream in) throws IOException
	{
		advanceProgress(4);
		return ((in.read() & 0xff) << 24) | ((in.read() & 0xff) << 16) | ((in.read() & 0xff) << 8) | (in.read() & 0xff);
	}
	
	public static final int readShort(InputStream in) throws IOException
	{
		advanceProgress(2);
		return ((in.read() & 0xff) << 8) | (in.read() & 0xff);
	}

	/**
	 * Returns -1 at end of stream.
	 */
	public static final short readUnsignedByte(InputStream in) throws IOException
	{
		advanceProgress(1);
		return (short)in.read();
	}		
	
	/**
	 * Reads at most 1024 bytes per call so progress updates during large payloads; 2500 bytes
	 * arrive as 1024, 1024 and 452. It stops early if a read returns less than 1, so callers must
	 * compare the returned count with size.
	 */
	public static final int readFully(InputStream in, byte[] buffer, int offset, int size) throws IOException 
	{
		int count = 0;

		do
		{
			int remaining = size - count;
			if (remaining > 1024)
				remaining = 1024;
			
			int c = 0;
			if ((c = in.read(buffer, offset, remaining)) < 1)
			{
				break;
			}
			
			count += c;
			offset += c;
			
			advanceProgress(c);
			
		} while (count < size);

		return count;
	}
	
	/**
	 * Stops as soon as skip makes no progress, so fewer than delta bytes may be skipped.
	 */
	public static final void skipFully(InputStream in, int delta) throws IOException 
	{
		int count = 0;

		do
		{
			int c = 0;
			if ((c = (int)in.skip(delta - count)) < 1)
				break;

			count += c;
			advanceProgress(c);
			
		} while (count < delta);
	}

	/**
	 * Dropping both references lets the collector reclaim the payloads, and the next load cannot
	 * match the old name.
	 */
	public final void unloadResources()
	{
		resources = null;
		resourceName = null;
		System.gc();
	}
	
	public final void loadResources(String resourcesName, boolean showProgress) throws IOException
	{
		// A repeat request returns at once, so showProgress has no effect then.
		if (resourcesName.equals(resourceName))
		{
			// This file's already loaded
			return;
		}
		else
		{
			unloadResources();
		}	
		
		// Load resources
		
		InputStream in = resourcesName.getClass().getResourceAsStream(resourcesName);
		if (in == null)
			throw new IOException(resourcesName + " not found");

		// The first int is the byte length of the entry table, which is read whole into
		// resourceData; the payloads follow in the stream.
		int resourceSizeDeclared = readInt(in);
		int entryCount = readShort(in);				
		
		byte[] resourceData = new byte[resourceSizeDeclared];
		
		if (readFully(in, resourceData, 0, resourceSizeDeclared) != resourceSizeDeclared)
			throw new IOException();
		
		int headerPtr = 0;
		// The progress total is the sum of payload sizes, so the header bytes read above count
		// against any earlier total.
		if (showProgress)
			beginProgress(totalSize(resourceData));
		else
			endProgress();
		
		resources = new Hashtable(entryCount);

		// Each table entry: 4-byte size, 1-byte type, 1-byte id
		for (int n = 0; n < entryCount; n++) 
		{
			int resourceSize = readInt(resourceData, headerPtr);	
			headerPtr += 4;	
						
			byte resourceType = resourceData[headerPtr++];
			byte resourceId = resourceData[headerPtr++];

			// Payloads are read straight from the stream in table order. Types 3, 6 and 7 become
			// Input objects with different second arguments, type 5 lets SpriteSheet read its own
			// bytes, and any other type stays a raw byte array.
			switch (resourceType)
			{
				case 3:
				{
					byte[] binary = new byte[resourceSize];
					
					readFully(in, binary, 0, binary.length);
					resources.put(new Integer(resourceId), new Input(binary, 1));
					
					break;
				}
				
				case 5:
				{
					SpriteSheet resource = new SpriteSheet(in, resourceSize);
					
					resources.put(new Integer(resourceId), resource);
					// Collects between sprite sheets to limit peak memory.
					System.gc();
					
					break;
				}
					
				case 6:
				{
					byte[] binary = new byte[resourceSize];
					
					readFully(in, binary, 0, binary.length);
					resources.put(new Integer(resourceId), new Input(binary, 0));
					
					break;
				}					
					
				case 7:
				{
					readShort(in);
					
					// The declared size includes the 2-byte short skipped above.
					byte[] binary = new byte[resourceSize - 2];
					
					readFully(in, binary, 0, binary.length);
					resources.put(new Integer(resourceId), new Input(binary, 2));
					break;
				}
				
				default:
				{
					byte[] binary = new byte[resourceSize];
					
					readFully(in, binary, 0, binary.length);
					resources.put(new Integer(resourceId), binary);
					
					break;
				}
			}	
		}
		
		in.close();
		// Set only after every entry is read, so an exception leaves the name null and the next
		// call reloads.
		resourceName = resourcesName;
		endProgress();
	}
	
	private static int totalSize(byte[] resourceTOC)
	{
		int totalSize = 0;
		
		// Steps over 6-byte entries and sums each 4-byte size; sizes 100 and 50 give 150.
		for (int n = 0; n < resourceTOC.length; n += 6)
			totalSize += readInt(resourceTOC, n);
			
		return totalSize;
	}
	
	/**
	 * Returns null for an unknown id; a wrong type throws ClassCastException, and calling before
	 * any load throws NullPointerException.
	 */
	public final SpriteSheet getStreamResource(int resourceTag)
	{
		return (SpriteSheet)resources.get(new Integer(resourceTag));
	}
	
	public final Input getBlock(int resourceTag)
	{
		return (Input)resources.get(new Integer(resourceTag));
	}
	
	public final byte[] getBytes(int resourceTag)
	{
		return (byte[])resources.get(new Integer(resourceTag));
	}
	
	/**
	 * Any exception ends the loop, so stores after a failing one are left in place.
	 */
	public static final void deleteAllStores()
	{
		try 
		{
			String[] recordStores = RecordStore.listRecordStores();
			
			for (int i = 0; i < recordStores.length; i++) 
			{
				RecordStore.deleteRecordStore(recordStores[i]);
			}			
		} 
		catch (Exception e) 
		{
		}
	}	
	
	/**
	 * A missing or different stored MIDlet-Version wipes every store, including options and data,
	 * and then writes the current version. Nothing happens when the descriptor has no version.
	 */
	public static final void checkVersion(MIDlet midlet)
	{
		boolean validated = false;
		
		String jarVersion = midlet.getAppProperty("MIDlet-Version");
		
		if (jarVersion != null && jarVersion.length() != 0)
		{
			try
			{		
				String recordStoreName = "version";
				RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
				
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
				if (records.hasNextElement())
				{
					byte[] storedVersionBytes = records.nextRecord();					
					recordStore.closeRecordStore();					
					
					// Both this decode and the getBytes encode below use the platform default
					// encoding.
					if (jarVersion.compareTo(new String (storedVersionBytes)) == 0)
						validated = true;
				}
			} 
			catch (Exception e) 
			{ 
			}						
			
			if (!validated)
			{
				deleteAllStores();
				
				try
				{
					String recordStoreName = "version";
					RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
					
					RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
					
					byte[] jarVersionBytes = jarVersion.getBytes();
					
					if (records.hasNextElement())
					{	
						recordStore.setRecord(records.nextRecordId(), jarVersionBytes, 0, jarVersionBytes.length);
					}
					else
					{
						recordStore.addRecord(jarVersionBytes, 0, jarVersionBytes.length);
					}
					recordStore.closeRecordStore();					
					
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace();
				}				
			}
		}
	}		

	/**
	 * Applying the defaults saves and then deletes "options"; deleteAllStores then wipes the rest,
	 * so checkVersion always rewrites the version stamp.
	 */
	public final static void resetOptions(MIDlet midlet)
	{
		applyDescriptorOptions(midlet);
		
		deleteAllStores();		
		
		checkVersion(midlet);
	}
	
	/**
	 * A percent range allows indexes 0 to count-1 (0..4 for {RANGE_PERCENT, 5, 1, 1}), a language
	 * range allows 0 to languageCount-1, and a list allows any of its positions. A null range
	 * accepts nothing.
	 */
	public static final boolean isValidIndex(short[] range, int next)
	{
		if (range == null)
		{
			return false;
		}
		
		if (range[0] == RANGE_PERCENT)
		{
			 if (next < 0 || next >= range[1])
				 return false;
		}
		else if (range[0] == RANGE_LANGUAGES)
		{
			if (next < 0 || next >= languageCount)
				return false;				
		}
		else
		{
			if (next < 0 || next >= range.length)
				return false;
		}

		return true;
	}	
	
	/**
	 * Wraps at both ends; true moves down, so index 0 in {19, 20, 21} becomes 2.
	 */
	public static final int stepIndex(short[] options, int index, boolean upDown)
	{
		byte indexNew = (byte)(index + (upDown ? -1 : 1));
		
		if (options[0] == RANGE_PERCENT)
		{
			if (indexNew < 0)
				indexNew = (byte)(options[1] - 1);
			else if (indexNew >= (byte)options[1])
				indexNew = 0;
		}			
		else if (options[0] == RANGE_LANGUAGES)
		{
			if (indexNew < 0)
				indexNew = (byte)(languageCount - 1);
			else if (indexNew >= languageCount)
				indexNew = 0;				
		}
		else
		{
			if (indexNew < 0)
				indexNew = (byte)(options.length - 1);
			else if (indexNew >= options.length)
				indexNew = 0;
		}	
		
		return indexNew;
	}

	/**
	 * Returns false when the value is unchanged or out of range, and rewrites the whole options
	 * record on each change. An out-of-range ID skips storage but still notifies GameScreen and
	 * returns true.
	 */
	public static final boolean setOption(int optionID, int option)
	{
		if (optionID >= 0 && optionID < options.length)
		{
			if (option == options[optionID])
				return false;
			
			if (!isValidIndex(optionRanges[optionID], option))
				return false;
			
			options[optionID] = (byte)option;
			saveOptions();
		}
		
		GameScreen.onPointerDrag(optionID, option);
		return true;
	}	
	
	/**
	 * Percent ranges give the numeric value, language ranges always give strings[0] of the loaded
	 * language, and lists give the string at that id, so ON and OFF show strings[16] and
	 * strings[17].
	 */
	public final static String describeOption(short[] options, int index)
	{
		if (options == null)
		{
			return null;
		}
		
		if (options[0] == RANGE_PERCENT)
			return String.valueOf(rangeValue(options, index));
		else if (options[0] == RANGE_LANGUAGES)
			return strings[0] ;				
		else
			return strings[options[index]];	
	}	
	
	public static final int getOptionValue(int id)
	{
		return rangeValue(optionRanges[id], options[id]);
	}
	
	/**
	 * For example, {RANGE_PERCENT, 4, 0, 90} at index 2 gives 0 + 2*90 = 180, and {RANGE_PERCENT,
	 * 3, 3, 3} at index 1 gives 6. Every other range gives 0.
	 */
	public static final int rangeValue(short[] range, int index)
	{
		if (range[0] == RANGE_PERCENT)
			return range[2] + index * range[3];					
		else
			return 0;
	}
	
	// Loads the saved options, falling back to the descriptor defaults
	public final static void loadOptions(MIDlet midlet)
	{
		try
		{				
			
			String recordStoreName = "options";
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
			
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				byte[] processedOptionsData = records.nextRecord();
				recordStore.closeRecordStore();					
				
				// A record of another length cannot match this layout; the throw falls through to
				// the defaults.
				if (processedOptionsData.length != options.length)
					throw new Exception();
				
				// Stored bytes are adopted without checking them against the ranges.
				options = processedOptionsData;
				return;
			}
		} 
		catch (Exception e) 
		{ 
		}		
		
		applyDescriptorOptions(midlet);
	}
	
	/**
	 * The store holds a single record, which is overwritten in place.
	 */
	private final static void saveOptions()
	{
		try
		{			
			String recordStoreName = "options";
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
			
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			
			if (records.hasNextElement())
			{	
				recordStore.setRecord(records.nextRecordId(), options, 0, options.length);
			}
			else
			{
				recordStore.addRecord(options, 0, options.length);
			}
			recordStore.closeRecordStore();					
			
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}				
	}
	
	/**
	 * Each character of the descriptor property is the default index for the option at that
	 * position; non-digits, null ranges and invalid indexes are ignored. For example, "03" sets
	 * option 1 to index 3, which is allowed because its range has 5 entries.
	 */
	public final static void applyDescriptorOptions(MIDlet midlet)
	{
		String appProperty;
		if ((appProperty = midlet.getAppProperty("Kiloo-options")) != null) 
		{
			for (int i = 0; i < defaultOptions.length && i < appProperty.length(); ++i) 
			{
				char ch;
				if (optionRanges[i] != null && Character.isDigit(ch = appProperty.charAt(i))) 
				{
					byte v = (byte)Character.digit(ch, 10);
					if (isValidIndex(optionRanges[i], v)) 
					{
						defaultOptions[i] = v;
					}
				}
			}
		}	
		
		for (int optionID = 0; optionID < options.length; optionID++)
		{
			// Each setOption call saves to "options", and the deletion below removes that record,
			// so the defaults are not persisted.
			setOption(optionID, defaultOptions[optionID]);
		}		
		
		try 
		{
			RecordStore.deleteRecordStore("options");
		} 
		catch (RecordStoreNotFoundException e) 
		{
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}		
	}
	
	public final static byte getOption(int id)
	{
		return options[id];
	}	
		
	public static final boolean isOptionOn(int id)
	{
		// Looks up the range entry at the current index; for an ON/OFF pair, index 0 means on.
		if (optionRanges[id][options[id]] == RANGE_ON)
		{
			return true;
		}
		return false;
	}	
	
	public static final void beginProgress(int total)
	{
		ResourceStore.progressTotal = total;
		ResourceStore.progressDone = 0;	
		GameScreen.setProgress(0, true);
	}
	
	public static final void endProgress()
	{
		ResourceStore.progressTotal = -1;
		GameScreen.setProgress(-1, true);
	}
	
	/**
	 * With a total of 2000 and 500 done, this reports 25, and it calls GameScreen only when the
	 * percentage changes.
	 */
	private static void advanceProgress(int amount)
	{
		if (ResourceStore.progressTotal > 0)
		{
			ResourceStore.progressDone += amount;
			int percent = (progressDone * 100) / progressTotal;
			if (percent != GameScreen.getProgress())
				GameScreen.setProgress(percent, true);
		}
	}
	
	/**
	 * The file starts with 0xFFFE read big-endian, followed by little-endian UTF-16 units with one
	 * string per line. Control characters such as '\r' are dropped; a backslash followed by n
	 * gives a newline, and any other escaped character is dropped.
	 */
	public final static void loadStrings(int language)
	{
		try
		{
			DataInputStream in = new DataInputStream(ResourceStore.class.getResourceAsStream("/lang" + language));
			if (in.readUnsignedShort() != 0xfffe)
				throw new IOException("Invalid language file");
		
			// Read in strings
			boolean endOfFile = false;
			boolean ignoreNext = false;
			StringBuffer buffer = new StringBuffer();
			
			for (int n = 0; n < strings.length; n++)
			{
				// Read next string block
				if (endOfFile)
				{
					// The last string may end at end of file without a newline, but an end of file
					// before all strings are read fails here.
					throw new IOException("Language file too short");
				}	
				
				char c;
				try
				{	
					do
					{
						// Low byte first, then high byte.
						c = (char)(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
						
						if (ignoreNext)
						{
							if (c == 'n')
								buffer.append('\n');
							
							ignoreNext = false;
						}
						else if (c == '\n')
						{
							break;
						}
						else if (c < 0x20)
						{
						}	
						else if (c == '\\')
						{
							ignoreNext = true;
						}
						else
						{		
							buffer.append(c);
						}					
					} while (true);
				}		
				catch (EOFException e)
				{
					endOfFile = true;
				}
				
				strings[n] = buffer.toString();
				buffer.setLength(0);
			}
			in.close();
		}
		catch (IOException e)
		{
			// The error is shown on screen and then rethrown unchecked.
			GameScreen.showError(e.toString());
			throw new RuntimeException(e.toString());
		}
	}
	
	public final static void saveData(byte[] data, int slot)
	{
		try
		{			
			// Each slot has its own store holding a single record.
			String recordStoreName = "data" + slot;
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
			
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			
			if (records.hasNextElement())
			{	
				recordStore.setRecord(records.nextRecordId(), data, 0, data.length);
			}
			else
			{
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();					
			
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}				
	}
	
	/**
	 * Returns null when the slot's store is missing, empty or fails to open.
	 */
	public final static byte[] loadData(int slot)
	{
		try
		{				
			
			String recordStoreName = "data" + slot;
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
			
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				byte[] processedOptionsData = records.nextRecord();
				recordStore.closeRecordStore();					

				return processedOptionsData;
			}
		} 
		catch (Exception e) 
		{ 
		}		
		
		return null;
	}	
}
