import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class URIUtils
{
	/**
	 * Prepares a query for the many-argument java.net.URI constructor, which quotes illegal characters
	 * itself and always quotes '%': escapes already in the query are turned back into their characters,
	 * so that they are escaped once, not twice. '+' and a '%' that starts no escape are kept as they are.
	 */
	public static String urlEncode(String query)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = query.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == '%' && i + 2 < bytes.length
					&& Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0)
			{
				// For example, "%2F" gives 2 * 16 + 15 = 47, the byte for '/'.
				out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
				// The loop's own increment then skips past the second hex digit.
				i += 2;
			}
			else
			{
				out.write(bytes[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
