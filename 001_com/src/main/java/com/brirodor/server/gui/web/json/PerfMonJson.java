/*
 * Writes a JSON object for gauges: a gaugeSettings block scaled to the observer's peak value, then
 * one object per category of the observer's value map. Each category object maps value names to
 * their tps. The constructor starts the PerfMonObserver before fetching its instance. writeJson
 * locks the shared map for the whole write, and waits on it while it is empty and
 * PerformanceMonitor reports entries. If interrupted, only the outer braces are written.
 */
package com.brirodor.server.gui.web.json;

import com.brirodor.server.gui.web.model.PerfMonObserver;
import com.brirodor.server.gui.web.model.PerfMonValue;
import com.brirodor.server.performance.PerformanceMonitor;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class PerfMonJson extends AbstractJson
{
	private final PerfMonObserver mPerfMonObserver;

	public PerfMonJson()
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
		Map<String, Map<String, PerfMonValue>> vMap = mPerfMonObserver.getPerfMonMap();
		synchronized (vMap)
		{
			try
			{
				while (vMap.isEmpty() && PerformanceMonitor.size() > 0)
				{
					vMap.wait();
				}
				// The peak is floored at 500, then rounded up to a multiple of 500 (or of 1000
				// from 5000) with headroom. For example, 500 becomes 1500 - 0 = 1500. Because the
				// result is a multiple of 500, every division below is exact.
				long vMaxTps = Math.max( 500, PerfMonObserver.getInstance().getMaxValue() );
				if (vMaxTps < 5000)
				{
					vMaxTps = (vMaxTps + 1000) - ((vMaxTps + 1000) % 500);
				}
				else
				{
					vMaxTps = (vMaxTps + 2000) - ((vMaxTps + 2000) % 1000);
				}
				out.println( "    \"gaugeSettings\": {" );
				out.println( "         \"min\": 0," );
				out.println( "         \"max\": " + vMaxTps + "," );
				out.println( "         \"labels\": { \"interval\": " + (vMaxTps / 5) + ", \"distance\": \"47%\" }," );
				// Four colored ranges split the scale into quarters. With a max of 1500, they run
				// 0-375, 375-750, 750-1125 and 1125-1500, and the labels fall every 300.
				out.println( "         \"ranges\": [{ \"startValue\": 0, \"endValue\": " + (vMaxTps / 4)
						+ ",  \"style\": { \"fill\": \"#e02629\", \"stroke\": \"#e02629\" }, \"startWidth\": 1,  \"endWidth\": 4 }," );
				out.println( "                  { \"startValue\": " + (vMaxTps / 4) + ", \"endValue\": "
						+ (vMaxTps / 2) + ", \"style\": { \"fill\": \"#ff8000\", \"stroke\": \"#ff8000\" }, \"startWidth\": 4,  \"endWidth\": 8 }," );
				out.println( "                  { \"startValue\": " + (vMaxTps / 2) + ", \"endValue\": "
						+ (vMaxTps / 4 * 3)
						+ ", \"style\": { \"fill\": \"#fbd109\", \"stroke\": \"#fbd109\" }, \"startWidth\": 8,  \"endWidth\": 10 }," );
				out.println( "                  { \"startValue\": " + (vMaxTps / 4 * 3) + ", \"endValue\": "
						+ (vMaxTps)
						+ ", \"style\": { \"fill\": \"#4bb648\", \"stroke\": \"#4bb648\" }, \"startWidth\": 10, \"endWidth\": 13 }]," );
				// Minor and major ticks are a hundredth and a fiftieth of the max, so 15 and 30
				// for 1500.
				out.println( "         \"ticksMinor\": { \"interval\": " + (vMaxTps / 100) + ", \"size\": \"5%\" }," );
				out.println( "         \"ticksMajor\": { \"interval\": " + (vMaxTps / 50) + ", \"size\": \"9%\" }" );
				out.print( "    }" );

				for (Map.Entry<String, Map<String, PerfMonValue>> vEntry : vMap.entrySet())
				{
					// each category follows the gauge settings or the previous category after a comma
					out.print( ",\n  \"" );
					out.print( vEntry.getKey() );
					out.println( "\": {" );
					// A category with no values is still written, as an empty object.
					if (!vEntry.getValue().isEmpty())
					{
						vSB.setLength( 0 );
						for (PerfMonValue vPerfMonValue : vEntry.getValue().values())
						{
							vSB.append( "    " ).append( "\"" ).append( vPerfMonValue.getName() ).append( "\"" );
							vSB.append( ": { \"tps\":" ).append( vPerfMonValue.getTps() ).append( " },\n" );
						}
						// Drops the last ",\n" left by the loop; the map was checked non-empty.
						vSB.setLength( vSB.length() - 2 );
						out.println( vSB.toString() );
					}
					out.print( "  }" );
				}

			}
			catch (InterruptedException e)
			{
			}
		}
		out.println( "\n}" );
	}
}
