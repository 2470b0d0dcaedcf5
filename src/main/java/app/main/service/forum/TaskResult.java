package app.main.service.forum;

/**
 * The outcome of one forum call: success, the value on success, the server's message otherwise.
 */
public class TaskResult<T> {
	public boolean success;
	public T value;
	public String message;

	public TaskResult(boolean success, T value, String message) {
		this.success = success;
		this.value = value;
		this.message = message;
	}
}
