import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set that many threads may add to and read at once (error messages, missing files, failed paths).
 */
public class ConcurrentHashSet<T> extends AbstractSet<T>
{
	private final Set<T> items = ConcurrentHashMap.newKeySet();

	@Override
	public boolean add(T item)
	{
		return items.add(item);
	}

	@Override
	public void clear()
	{
		items.clear();
	}

	@Override
	public Iterator<T> iterator()
	{
		return items.iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}
}
