/**
 * Records a file opened under a session: the session name, file path and dependency flag are fixed
 * at construction, while the read-only and visited flags stay mutable, visited starting false
 * until setVisited changes it.
 */
public class CQFileCache
{
	private final String cmsSession;
	private final String filePath;
	private boolean readOnly;
	private boolean visited;
	private final boolean deps;

	public CQFileCache(final String cmsSession, final String filePath, final boolean readOnly, final boolean deps)
	{
		this.cmsSession = cmsSession;
		this.filePath = filePath;
		this.readOnly = readOnly;
		this.deps = deps;
		setVisited(false);
	}

	public boolean withDeps()
	{
		return deps;
	}


	public String getCmsSession()
	{
		return cmsSession;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean value)
	{
		readOnly = value;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public boolean isVisited()
	{
		return visited;
	}

}
