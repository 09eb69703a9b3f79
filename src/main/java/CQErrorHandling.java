/*
 * Collects the outcome of an operation: error messages, a list of added strings, a status flag and
 * a counter, each kept once globally and again per nodeLocalPath key. Initialize must run before
 * the other calls, because every field starts null. Per-key sets and counters are created on first
 * use, and putIfAbsent lets concurrent adders for a new key end up sharing one entry. The getters
 * join the stored strings into text, one entry per line.
 */
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CQErrorHandling
{
	private ConcurrentHashSet<String> errorMessage;
	private ConcurrentHashSet<String> stringList;
	private AtomicBoolean status;
	private AtomicInteger count;

	// per-path counterparts of the fields above, keyed by nodeLocalPath
	private ConcurrentHashMap<String, ConcurrentHashSet<String>> errorMessageMap;
	private ConcurrentHashMap<String, ConcurrentHashSet<String>> stringListMap;
	private ConcurrentHashMap<String, AtomicInteger> countMap;

	/**
	 * Replaces every field with a fresh empty value, so calling it again discards all collected
	 * messages, strings, counts and the status.
	 */
	public void Initialize()
	{
		
		errorMessage = new ConcurrentHashSet<String>();
		stringList = new ConcurrentHashSet<String>();
		status = new AtomicBoolean(false);
		count = new AtomicInteger(0);
		
		errorMessageMap = new ConcurrentHashMap<String, ConcurrentHashSet<String>>();
		stringListMap = new ConcurrentHashMap<String, ConcurrentHashSet<String>>();
		countMap = new ConcurrentHashMap<String, AtomicInteger>();
	}

	/*
	 * Sets the status flag; it starts as false in Initialize
	 */
	public void SetStatus(final boolean status)
	{
		// Throws NullPointerException if Initialize has not run.
		this.status.set(status);
	}

	public boolean GetStatus()
	{
		return this.status.get();
	}

	public void SetCount(final int value)
	{
		this.count.set(value);
	}

	/**
	 * Clears only the per-path counters; the global count keeps its value.
	 */
	public void ClearCountMap()
	{
		this.countMap.clear();
	}
	
	public int GetCount()
	{
		return this.count.get();
	}
	
	public int GetCount(final String nodeLocalPath)
	{
		// A path that was never incremented reads as 0.
		if(countMap.containsKey(nodeLocalPath))
		{
			AtomicInteger privCount = countMap.get(nodeLocalPath);
			return privCount.get();
		}else
		{
			return 0;
		}
	}

	public void IncrementCount()
	{
		this.count.incrementAndGet();
	}
	
	public void IncrementCount(final String nodeLocalPath)
	{
		if(countMap.containsKey(nodeLocalPath))
		{
			AtomicInteger privCount = countMap.get(nodeLocalPath);
			privCount.incrementAndGet();
		}else
		{
			AtomicInteger privCount = new AtomicInteger(0);
			privCount.incrementAndGet();
			// If another thread stored a counter for this key after the containsKey check,
			// putIfAbsent returns it and this call increments that one instead, so two racing
			// first increments for the same path still total 2.
			AtomicInteger prior = this.countMap.putIfAbsent(nodeLocalPath, privCount);
			if(prior != null)
			{
				prior.incrementAndGet();
			}
		}
	}
	

	public void ClearErrorMessage()
	{			
		this.errorMessage.clear();
		this.errorMessageMap.clear();		
	}

	public void AddErrorMessage(String errMsg)
	{
		// Null, empty and the literal text "null" are dropped without any log entry.
		if (errMsg == null || errMsg.isEmpty() || errMsg.equals("") || errMsg.equals("null"))
			return;		
		
		errorMessage.add(errMsg);
	}
	
	public void AddErrorMessage(String errMsg, final String nodeLocalPath)
	{
		if (errMsg == null || errMsg.isEmpty() || errMsg.equals("") || errMsg.equals("null"))
			return;		
		
		// ConcurrentHashMap rejects null keys, so nodeLocalPath must not be null here.
		if(errorMessageMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> messages = errorMessageMap.get(nodeLocalPath);
			messages.add(errMsg);
		}
		else
		{
			ConcurrentHashSet<String> messages = new ConcurrentHashSet<String>();
			messages.add(errMsg);						
			// Same race handling as IncrementCount: a set stored meanwhile by another thread
			// receives the message instead of being overwritten.
			ConcurrentHashSet<String> prior = errorMessageMap.putIfAbsent(nodeLocalPath, messages);
			if(prior != null)
			{
				prior.add(errMsg);
			}
		}
	}


	public String GetErrorMessage()
	{		
			// Each message is followed by "\n" in iteration order, so messages a and b give
			// "a\nb\n"; with no messages the result is an empty string, which is still logged.
			final StringBuffer buff = new StringBuffer();
			final Iterator<String> it = errorMessage.iterator();
			while (it.hasNext())
			{
				buff.append(it.next());
				buff.append("\n");
			}
			CQConnectorUtil.AlwaysWriteStringToLog("GetErrorMessage",buff.toString());
			return buff.toString();
	}
	
	public String GetErrorMessage(final String nodeLocalPath)
	{
		final StringBuffer buff = new StringBuffer();
		
		// An unknown path yields the empty string.
		if(errorMessageMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> messages = errorMessageMap.get(nodeLocalPath);
			
			final Iterator<String> it = messages.iterator();
			
			while (it.hasNext())
			{
				buff.append(it.next());
				buff.append("\n");
			}
		}
			CQConnectorUtil.AlwaysWriteStringToLog("GetErrorMessage",buff.toString());
			return buff.toString();		
	}

	/**
	 * This function will clear stringList and stringListMap
	 */
	public void ClearStringList()
	{
		CQConnectorUtil.WriteStringToLog("ClearStringList");

		stringList.clear();
		stringListMap.clear();
	}

	public void AddToStringList(final String string)
	{
		// Every added string is written to the log before it is stored.
		CQConnectorUtil.WriteStringToLog("Adding File", string);

		stringList.add(string);
	}
	
	public void AddToStringList(final String string, final String nodeLocalPath)
	{
		CQConnectorUtil.WriteStringToLog("Adding File nodeLocalPath", nodeLocalPath);

		if(stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = stringListMap.get(nodeLocalPath);
			
			CQConnectorUtil.WriteStringToLog("Adding File file", string);

			list.add(string);
		}else
		{
			ConcurrentHashSet<String> list = new ConcurrentHashSet<String>();
			
			CQConnectorUtil.WriteStringToLog("Adding File file", string);

			list.add(string);
			
			ConcurrentHashSet<String> prior = stringListMap.putIfAbsent(nodeLocalPath, list);
			if(prior != null)
			{
				prior.add(string);
			}
		}
	}

	public String GetStringListAsString()
	{
		// Entries are separated by CRLF, unlike the "\n" used for error messages, and a trailing
		// CRLF follows the last one.
		final StringBuffer buff = new StringBuffer();

		final Iterator<String> iterator = stringList.iterator();

		while (iterator.hasNext())
		{
			buff.append(iterator.next());
			buff.append("\r\n");
		}
		return buff.toString();
	}
	
	public String GetStringListAsString(final String nodeLocalPath)
	{
		final StringBuffer buff = new StringBuffer();
		
		if(stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = stringListMap.get(nodeLocalPath);
						
			final Iterator<String> iterator = list.iterator();
	
			while (iterator.hasNext())
			{
				buff.append(iterator.next());
				buff.append("\r\n");
			}
		}
		return buff.toString();
	}

	public boolean IsStringListEmpty()
	{
		CQConnectorUtil.WriteStringToLog("IsStringListEmpty");

		// The null check only matters before Initialize has run.
		return (stringList == null || stringList.isEmpty());
	}
	
	public boolean IsStringListEmpty(final String nodeLocalPath)
	{
		CQConnectorUtil.WriteStringToLog("IsStringListEmpty",nodeLocalPath);

		if(stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = stringListMap.get(nodeLocalPath);
			
			return (list == null || list.isEmpty());
		}
		
		// A path with no added strings counts as empty.
		return true;
	}

}
