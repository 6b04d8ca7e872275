/*
 * Renders a live performance dashboard: a line chart over time and one speedometer gauge per
 * service returned by ServicePool.getServices(). expandHeader emits the page script, and writeBody
 * emits the div elements that script binds to by id, so ids such as jqxLineChart, jqxpanel,
 * lastRequest and the indexed gaugeContainer and gaugeValue must match between the two. The script
 * runs two independent polling loops against JSON endpoints derived from PerfMonJson and
 * PerfMarkJson: the first drives the gauges, and the second replaces the chart's data. Both
 * methods read the service list separately, so gauge index i refers to the same service only while
 * the pool keeps its order and size between the two calls.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.gui.web.json.PerfMarkJson;
import com.brirodor.server.gui.web.json.PerfMonJson;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServicePool;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceMonitorPage extends AbstractPage {
  
  /**
   * Writes a document-ready handler that configures the chart and gauges once and then starts
   * polling. Service names are spliced directly into the JavaScript, both as string literals and
   * as property names after data.service, so each name has to be usable as a JavaScript
   * identifier.
   */
  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    final Service[] services = ServicePool.getServices();
    final int       S       = services.length;
    
    writer.println("<script type='text/javascript'>");
    writer.println("  $(document).ready(function () {");
    writer.println("    var linechartSettings = {");
    writer.println("      title: '',");
    writer.println("      description: '',");
    writer.println("      enableAnimations: false,");
    writer.println("      showLegend: true,");
    writer.println("      padding: { left: 10, top: 20, right: 10, bottom: 10 },");

    // - category axis
    writer.println("      categoryAxis:");
    writer.println("        {");
    writer.println("          dataField: 'time',");
    writer.println("          textRotationAngle: 270,");
    writer.println("          showTickMarks: true,");
    writer.println("          tickMarksInterval: 1,");
    writer.println("          tickMarksColor: '#888888',");
    writer.println("          unitInterval: 6,");
    writer.println("          showGridLines: true,");
    writer.println("          gridLinesColor: '#888888',");
    writer.println("          gridLinesDashStyle: '1,3',");
    writer.println("          textRotationAngle: 270,");
    writer.println("          valuesOnTicks: false");
    writer.println("        },");
    
    // - series groups with value axis
    writer.println("      colorScheme: 'scheme06',");
    writer.println("      seriesGroups:");
    writer.println("        [");
    writer.println("          {");
    writer.println("            type: 'line',");
    writer.println("            valueAxis:");
    writer.println("              {");
    // The initial tps axis spans 0 to 2500 in steps of 500, which gives six labelled lines.
    // pollPerfMark later replaces this axis with the valueAxis sent by the server.
    writer.println("                unitInterval: 500,");
    writer.println("                minValue: 0,"); 
    writer.println("                maxValue: 2500,"); 
    writer.println("                description: 'tps',");
    writer.println("                axisSize: 'auto',");
    writer.println("                gridLinesColor: '#888888',");
    writer.println("                gridLinesDashStyle: '1,3',");
    writer.println("                tickMarksColor: '#888888'");
    writer.println("              },");
    writer.println("            series: [");
    // Adds one series per service, keyed by the service name, so each record the chart later
    // receives needs a field of that name next to its time field.
    for(int i=0; i<S; i++) {
    writer.println("              { dataField: '"+services[i].getName()+"', displayText: '"+services[i].getName()+"', lineWidth: 1 },");
    }    
    writer.println("              ]");
    writer.println("            }");
    writer.println("          ]");
    writer.println("        };");

    // The panel that wraps the gauges takes 40% of the height, below the chart div that writeBody
    // sizes at 45%.
    writer.println("    $('#jqxpanel').jqxPanel({ theme: 'rs-jqwidgets', height: '40%', width: '100%'});");
    writer.println("    $('#jqxLineChart').jqxChart(linechartSettings);");
    writer.println();
    writer.println("    var gaugeSettings = {");
    writer.println("         min: 0,");
    writer.println("         max: 500,");
    writer.println("         value: 0,");
    writer.println("         labels: { interval: 100, distance: '47%' },");
    // The four bands split the 0 to 500 scale into quarters of 125 and widen from 1 to 13, so the
    // arc thickens as throughput rises. These are only the starting settings, since each poll
    // re-applies data.gaugeSettings.
    writer.println("         ranges: [{ startValue: 0,    endValue: 125,  style: { fill: '#e02629', stroke: '#e02629' }, startWidth: 1,  endWidth: 4 },");
    writer.println("                  { startValue: 125,  endValue: 250, style: { fill: '#ff8000', stroke: '#ff8000' }, startWidth: 4,  endWidth: 8 },");
    writer.println("                  { startValue: 250, endValue: 375, style: { fill: '#fbd109', stroke: '#fbd109' }, startWidth: 8,  endWidth: 10 },");
    writer.println("                  { startValue: 375, endValue: 500, style: { fill: '#4bb648', stroke: '#4bb648' }, startWidth: 10, endWidth: 13 }],");
    writer.println("         ticksMinor: { interval: 10,  size: '5%' },");
    writer.println("         ticksMajor: { interval: 20, size: '9%' },");
    writer.println("         colorScheme: 'scheme05',");
    writer.println("         width:  200,");
    writer.println("         height: 200,");
    writer.println("         animationDuration: 800");
    writer.println("    };");
    for(int i=0; i<S; i++) {
    writer.println();
    // Each gauge gets the same settings object. The handler below mirrors the animated needle into
    // gaugeValue i, rounding so that a value of 123.6 shows as 124 tps.
    writer.println("    $('#gaugeContainer"+i+"').jqxGauge(gaugeSettings);");
    writer.println();
    writer.println("    $('#gaugeContainer"+i+"').on('valueChanging', function (e) {");
    writer.println("      $('#gaugeValue"+i+"').text(Math.round(e.args.value) + ' tps');");
    writer.println("    });");
    }
    writer.println();
    // This named, immediately invoked function schedules itself again from the complete callback,
    // which jQuery calls after success and after error alike. Each loop therefore has one request
    // in flight at a time, keeps polling through failures, and does not pause between requests.
    writer.println("    (function pollPerfMon(){");
    writer.println("      $.ajax({ ");
    // The endpoint path is derived from the JSON class name by WebUtil.class2json, so renaming or
    // moving that class changes the URL.
    writer.println("        url:      '/"+WebUtil.class2json(PerfMonJson.class.getName())+"',");
    writer.println("        dataType: 'json',");
    writer.println("        success:  function(data) {");
    writer.println("                    var now = new Date();");
    writer.println("                    $('#lastRequest').text('(last request '+now.toLocaleString()+')');");
    // A service missing from the response leaves its gauge at its last value. For a service that
    // is present, the settings from the response are re-applied before its tps value is set.
    writer.println("                    if(data.service) {");
    for(int i=0; i<S; i++) {
    writer.println("                      if(data.service."+services[i].getName()+") {"); 
    writer.println("                        $('#gaugeContainer"+i+"').jqxGauge(data.gaugeSettings);");
    writer.println("                        $('#gaugeContainer"+i+"').jqxGauge('value', data.service."+services[i].getName()+".tps);");
    writer.println("                      }");
    }
    writer.println("                    }");
    writer.println("                  },");
    writer.println("        error:    function(xhr, status, error) { console.log('error: ' + status + ', errorThrown: ' + error); },");
    writer.println("        complete: pollPerfMon");
    writer.println("      });");
    writer.println("    })();");
    writer.println();
    // A second independent loop with the same self-rescheduling pattern. On each success it
    // rebuilds the chart series and replaces the chart's data source entirely rather than
    // appending points.
    writer.println("    (function pollPerfMark(){");
    writer.println("      $.ajax({ ");
    writer.println("        url:      '/"+WebUtil.class2json(PerfMarkJson.class.getName())+"',");
    writer.println("        dataType: 'json',");
    writer.println("        success:  function(data) {");
    writer.println("                    if(data.service) {");
    writer.println("                      var dataAdapter = new $.jqx.dataAdapter(data.service);");
    writer.println("                      var seriesGroups = [");
    writer.println("                        {");
    writer.println("                          type: \"line\",");
    // The value axis comes from the response, so after the first successful poll the server
    // decides the chart scale.
    writer.println("                          valueAxis: data.valueAxis,");
    writer.println("                          series: [");
    for(int i=0; i<S; i++) {
    // A comma is written only between entries; for three services, it follows entries 0 and 1.
    writer.println("                            { dataField: \""+services[i].getName()+"\", displayText: \""+services[i].getName()+"\", lineWidth: 1 }"+(i<S-1?",":""));
    }
    writer.println("                          ]");
    writer.println("                        }");
    writer.println("                      ];");
    writer.println("                      $('#jqxLineChart').jqxChart({ 'seriesGroups': seriesGroups, source: dataAdapter });");
    writer.println("                      $('#jqxLineChart').jqxChart('refresh');");
    writer.println("                    }");
    writer.println("                  },");
    writer.println("        error:    function(xhr, status, error) { console.log('error: ' + status + ', errorThrown: ' + error); },");
    writer.println("        complete: pollPerfMark");
    writer.println("      });");
    writer.println("    })();");
    writer.println("  });");
    writer.println("</script>");
  }
 
  /**
   * Writes the containers the header script expects: the status line, the chart, and a panel
   * holding one floating widget per service, whose title, gauge and value divs share index i.
   */
  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");

    writer.println("<h1>Service Monitor</h1>");
    writer.println("<div id='lastRequest'></div>");
    writer.println("<p />");
    
    // line chart
    writer.println("<div id='jqxLineChart' style='width:100%; height:45%;'></div>");
    writer.println("<p />");
    
    // speedometers
    final Service[] services = ServicePool.getServices();
    final int       S        = services.length;
    
    writer.println("<div id='jqxpanel' style='width:100%; border-width:0px;'>"); 
    for(int i=0; i<S; i++) {
      writer.println("<div id='gaugeWidget"+i+"' style='position:relative; float:left; margin:25px;'>");
      writer.println("  <div id='gaugeTitle"+i+"' style='margin-bottom:10px; font-weight:bold;'>"+services[i].getName()+"</div>");
      writer.println("  <div id='gaugeContainer"+i+"'></div>");
      writer.println("  <div id='gaugeValue"+i+"' class='gaugeValue'></div>");
      writer.println("</div>");
    }
    writer.println("</div>");
    
    writer.println("</div>");
  }
  
  /**
   * Nothing to release, since the page keeps no fields between requests.
   */
  public void terminate() {
  }
  
}
