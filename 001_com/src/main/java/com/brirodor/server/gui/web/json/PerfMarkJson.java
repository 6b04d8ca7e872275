/*
 * Writes a JSON chart description: a category axis, a value axis, then one array of time-stamped
 * marks per non-empty series in the observer's mark map. The constructor runs
 * PerfMonObserver.startup before getInstance, and the instance is kept for every request.
 * writeJson holds the lock of the shared map for the whole write. While the map is empty and
 * PerformanceMonitor reports entries, it waits on that map until notified. The series are then
 * read from that map under the same lock.
 */
package com.brirodor.server.gui.web.json;

import com.brirodor.server.gui.web.model.PerfMark;
import com.brirodor.server.gui.web.model.PerfMonObserver;
import com.brirodor.server.gui.web.model.PerfMonValue;
import com.brirodor.server.performance.PerformanceMonitor;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class PerfMarkJson extends AbstractJson
{
	/**
	 * Static and never lowered: each write raises it to at least the observer's max. So the value
	 * axis never shrinks across requests, and all instances share it.
	 */
	private static long MAX_VALUE = 2500;
	private final PerfMonObserver mPerfMonObserver;

	public PerfMarkJson()
	{
		super();
		PerfMonObserver.startup();
		mPerfMonObserver = PerfMonObserver.getInstance();
	}

	@Override
	public void writeJson( HttpSession session, PrintWriter out )
	{
		StringBuilder vSB = new StringBuilder();
		out.println( "{" );
		Map<String, List<PerfMark>> vMap = mPerfMonObserver.getPerfMarkMap();
		synchronized (vMap)
		{
			try
			{
				// wait releases the map's lock while blocked. If PerformanceMonitor has no
				// entries, both axes are written with no series. On interrupt, the catch skips
				// everything left inside the lock, so only the outer braces are written.
				while (vMap.isEmpty() && PerformanceMonitor.size() > 0)
				{
					vMap.wait();
				}
				// Uses 6 ticks unless some series holds more than 60 marks, in which case it uses
				// 60. That gives a tick-mark interval of 1 or 10.
				int vTicks = 6;
				for (List<PerfMark> vMarkList : vMap.values())
				{
					if (vMarkList.size() > 60)
					{
						vTicks = 60;
						break;
					}
				}
				out.println( "  \"categoryAxis\": {" );
				out.println( "    \"dataField\": \"time\"," );
				out.println( "    \"showTickMarks\": true," );
				out.println( "    \"valuesOnTicks\": true," );
				out.println( "    \"tickMarksInterval\": " + (vTicks / 6) + "," );
				out.println( "    \"tickMarksColor\": \"#888888\"," );
				out.println( "    \"unitInterval\": " + vTicks + "," );
				out.println( "    \"showGridLines\": true," );
				out.println( "    \"gridLinesColor\": \"#888888\"," );
				out.println( "    \"gridLinesDashStyle\": \"1,3\"," );
				out.println( "    \"textRotationAngle\": 270" );
				out.println( "  }," );

				// Rounds up to a multiple of 500, or of 1000 from 5000 up, with headroom. For
				// example, 2730 becomes 3730 - 230 = 3500, and 5300 becomes 7300 - 300 = 7000. The
				// result is a multiple of 500, so the tenth used as unitInterval divides exactly.
				MAX_VALUE = Math.max( MAX_VALUE, mPerfMonObserver.getMaxValue() );
				long vMaxTps = MAX_VALUE;
				if (vMaxTps < 5000)
				{
					vMaxTps = (vMaxTps + 1000) - ((vMaxTps + 1000) % 500);
				}
				else
				{
					vMaxTps = (vMaxTps + 2000) - ((vMaxTps + 2000) % 1000);
				}
				out.println( "  \"valueAxis\": {" );
				out.println( "    \"unitInterval\": " + (vMaxTps / 10) + "," );
				out.println( "    \"minValue\": 0," );
				out.println( "    \"maxValue\": " + vMaxTps + "," );
				out.println( "    \"description\": \"tps\"," );
				out.println( "    \"axisSize\": \"auto\"," );
				out.println( "    \"gridLinesColor\": \"#888888\"," );
				out.println( "    \"gridLinesDashStyle\": \"1,3\"," );
				out.println( "    \"tickMarksColor\": \"#888888\"" );
				out.print( "  }" );

				for (Map.Entry<String, List<PerfMark>> vEntry : vMap.entrySet())
				{
					if (!vEntry.getValue().isEmpty())
					{
						// each series follows the value axis or the previous series after a comma
						out.print( ",\n  \"" );
						out.print( vEntry.getKey() );
						out.println( "\":[" );

						vSB.setLength( 0 );
						for (PerfMark vPerfMark : vEntry.getValue())
						{
							vSB.append( "    " ).append( mark2Json( vPerfMark ) ).append( ",\n" );
						}
						// Drops the last ",\n". The list was checked non-empty, so at least one
						// mark was appended.
						vSB.setLength( vSB.length() - 2 );
						out.println( vSB.toString() );
						out.print( "  ]" );
					}
				}

			}
			catch (InterruptedException e)
			{
			}
		}
		out.println( "\n}" );
	}

	public String mark2Json( PerfMark aPerfMark )
	{
		StringBuilder vSB = new StringBuilder();
		// Keeps the first five characters of the time, so "12:34:56" becomes "12:34". A time
		// shorter than five characters makes substring throw.
		vSB.append( "{ \"time\":" ).append( "\"" ).append( aPerfMark.getTime().substring( 0, 5 ) ).append( "\"" );
		for (PerfMonValue vPerfMonValue : aPerfMark.getValues())
		{
			vSB.append( ", " ).append( "\"" ).append( vPerfMonValue.getName() ).append( "\"" );
			vSB.append( ':' ).append( vPerfMonValue.getTps() );
		}
		vSB.append( " }" );
		return vSB.toString();
	}
}
