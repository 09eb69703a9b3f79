/*
 * Pairs a file string with its dependents list, storing and returning the caller's list itself
 * rather than a copy.
 */
import java.util.ArrayList;

public class CQFileNode
{
	private String file;
	private ArrayList<String> dependents;

	public CQFileNode(final String file, final ArrayList<String> dependents)
	{
		this.file = file;
		this.dependents = dependents;
	}

	public String getFile()
	{
		return file;
	}

	public ArrayList<String> getDependents()
	{
		return dependents;
	}
}
