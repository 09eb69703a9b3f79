import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that many threads may add to at once (error messages, missing files, failed paths); it takes null, as a
 * HashSet does. Read it once the adding threads have ended.
 */
public class ConcurrentHashSet<T> extends AbstractSet<T>
{
	private final Set<T> items = Collections.synchronizedSet(new HashSet<T>());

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
		// The returned iterator is not locked, so iterating while another thread adds can throw
		// ConcurrentModificationException.
		return items.iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}
}
