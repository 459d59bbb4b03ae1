/*
 * Splits raw advertising bytes into length-prefixed fields and prints one field per line.
 */
package dordenor.bluetoothanalyzer;

import java.util.ArrayList;
import java.util.Arrays;

public class AdvData 
{
	ArrayList<AdvDataField> fields = new ArrayList<AdvDataField>();
	
	public AdvData(byte[] data)
	{
		int len;
		for(int i = 0 ; i < data.length ; i += len + 1)
		{	
			len = data[i]&0xFF;
			// A zero length byte or a field running past the array end stops parsing; fields
			// already read are kept.
			if ((len == 0) || (i+len >= data.length))
				break;
			fields.add(new AdvDataField(Arrays.copyOfRange(data, i, i+len+1)));
		}
	}
	
	public String toString()
	{
		String s = "";
		for (AdvDataField f : fields)
			s += f.toString() + "\n";
		return s;
	}
}
