/*
 * Base for named Runnable work: run executes RunInternal, logs any Exception with the task name,
 * then calls PostRun. A static counter tracks running tasks; only Prerun increments it, and run
 * never calls Prerun.
 */
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CQTask implements Runnable {
	private final String taskName;
	public static AtomicInteger concurrentTasks = new AtomicInteger(0);
	
	public CQTask(String taskName)
	{
		this.taskName = taskName;
	}
	
	public void Prerun()
	{
		CQConnectorUtil.WriteStringToLog("START " + this.taskName + ": NUMBER OF CONCURRENT TASKS: " + getConcurrentTasks().incrementAndGet());
	}
	
	public void PostRun()
	{
		// Logs the count before decrementing, so with three tasks running the ending task logs 3
		// and leaves 2.
		CQConnectorUtil.WriteStringToLog("End " + this.taskName + ": NUMBER OF CONCURRENT TASKS: " + getConcurrentTasks().getAndDecrement());

	}
	
	public abstract void RunInternal();
	
	@Override
	public void run()
	{
		try {
			RunInternal();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, "!!! Task Failed !!! Task name is: " + taskName);
		}
		PostRun();
	}
	
	public static AtomicInteger getConcurrentTasks() {
		return concurrentTasks;
	}
}
