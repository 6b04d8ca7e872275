/*
 * Lists all live threads of the JVM grouped by thread group, or shows a placeholder for a thread
 * name passed in the ShowThread parameter. writeBody climbs from the current thread's group to the
 * root group and hands that root to ThreadTableBuilder. The builder walks the group tree
 * recursively and writes one heading and table for each group that has threads.
 */
package com.brirodor.server.gui.web.pages;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ThreadOverviewPage extends AbstractPage {
  
  private static final String SHOW_THREAD = "ShowThread";
  
  protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    writer.println("<script type=\"text/javascript\">");
    writer.println(" $(document).ready(function () {");
    writer.println("     $(\"#jqxpanel\").jqxPanel({ theme: 'rs-jqwidgets', height: '80%', width: '100%'});");
    writer.println("  });");
    writer.println(" </script>");
  }

  public void writeBody(HttpSession session, HttpServletRequest request, PrintWriter writer) {
    final String showThreadName = request.getParameter(SHOW_THREAD);    
    writer.println("<div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");

    // Without ShowThread, the full overview is written. With it, only the escaped name and a fixed
    // notice appear.
    if(showThreadName == null) {

      writer.println("<h1>Thread Overview</h1>");
      writer.println("<div id='jqxpanel' style='border-width:0px'>");
      final ThreadTableBuilder threadTableBuilder = new ThreadTableBuilder();
      ThreadGroup root  = Thread.currentThread().getThreadGroup();
      ThreadGroup rootP = null;
      // The root is the group whose getParent() returns null, and every other group is reachable
      // from it.
      while((rootP = root.getParent()) != null) {
        root = rootP;
      }
      threadTableBuilder.writeThreadTable(writer, root);
      writer.println("</div>");
      
    }
    else {
      
      writer.println("<h1>"+escapeHtml(showThreadName)+"</h1>");
      writer.println("<p />");
      writer.println("<b>Thread is no longer available</b>");

    }
    
    writer.println("</div>");
  }
  
  public void terminate() {
  }
  
  // escapes HTML special characters of text taken from the request
  private static String escapeHtml(String s) {
    // For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
    final StringBuilder builder = new StringBuilder(s.length());
    for(int i=0; i<s.length(); i++) {
      final char c = s.charAt(i);
      switch(c) {
        case '<'  : builder.append("&lt;");   break;
        case '>'  : builder.append("&gt;");   break;
        case '&'  : builder.append("&amp;");  break;
        case '"'  : builder.append("&quot;"); break;
        case '\'' : builder.append("&#39;");  break;
        default   : builder.append(c);
      }
    }
    return(builder.toString());
  }
  
  /**
   * Orders groups by name with String.compareTo, which is case-sensitive, so uppercase names sort
   * before lowercase ones.
   */
  private static class ThreadSort implements Comparator<ThreadGroup> {
    public int compare(ThreadGroup o1, ThreadGroup o2) {
      return(o1.getName().compareTo(o2.getName()));
    }
  }
  
  private static class ThreadTableBuilder {
    
    /**
     * Running total of the threads this builder has written; writeBody creates a new builder for
     * each request.
     */
    private int mThreadCount = 0;
    
    /**
     * Enumerates only direct subgroups at each level and recurses itself, and the output order
     * depends on the level. Below the root, each subgroup's table precedes its own subtree; for
     * the root's direct children, the subtree comes first; and the root's own threads come last.
     * For example, root system > main > g1 produces g1, then main, then system.
     */
    private void writeThreadTable(PrintWriter writer, ThreadGroup group) {
      final int activeGroupCount = group.activeGroupCount();
      if(activeGroupCount > 0) {
        final ThreadGroup[] groupArray  = new ThreadGroup[activeGroupCount];
        // enumerate may copy fewer groups than activeGroupCount reported, so only the first
        // ngroups slots are sorted and visited, and the trailing null slots are never touched.
        final int           ngroups     = group.enumerate(groupArray, false);
        final boolean       hasParent   = group.getParent() != null;
        Arrays.sort(groupArray, 0, ngroups, new ThreadSort());
        for(int i=0; i<ngroups; i++) {
          if(hasParent) {
            writeThreadTableEntries(writer, groupArray[i]);
          }
          writeThreadTable(writer, groupArray[i]);
          if(!hasParent) {
            writeThreadTableEntries(writer, groupArray[i]);
          }
        }
      }
      if(group.getParent() == null) {
        writeThreadTableEntries(writer, group);
      }
    }
    
    private void writeThreadTableEntries(PrintWriter writer, ThreadGroup group) {
      final int activeCount = group.activeCount();
      if(activeCount > 0) {
        // activeCount is only an estimate. nthreads is the number enumerate actually copied
        // without descending into subgroups, so threads that end in between simply drop out.
        final Thread[] threads = new Thread[activeCount];
        final int      nthreads = group.enumerate(threads, false);
        if(nthreads > 0) {
          mThreadCount +=  nthreads;
          if(mThreadCount > 0) {
            writer.println("<p />");
          }
          writer.println("<h2>ThreadGroup: <span style=\"color: #066581; font-weight: bold;\">"+group.getName()+"</span> --- max. Prio: <span style=\"color: #066581; font-weight: bold;\">"+getPrio(group.getMaxPriority())+"</span></h2>");
          writer.println("<table class=\"grid\" border='0' cellspacing='0' cellpadding='4'  style='width:90%; margin-bottom:50px;'>");
          writer.println("  <col width=100>");
          writer.println("  <col >");
          writer.println("  <tr>");
          writer.println("    <th align='left'>Prio</th>");
          writer.println("    <th align='left'>Name</th>");
          writer.println("  </tr>");
          for(int i=0; i<nthreads; i++) {
            writer.println("  <tr>");
            writer.println("    <td>"+getPrio(threads[i].getPriority())+"</td>");
            writer.println("    <td>"+threads[i].getName()+"</td>");
            writer.println("  </tr>");
          }
          writer.println("</table>");
        }
      }
    }
    
    /**
     * Priorities 1, 5 and 10 get names. Any other priority is right-aligned to four characters, so
     * 7 gives "   7".
     */
    private static String getPrio(int prio) {
      switch(prio) {
      	case Thread.MIN_PRIORITY    : return("Min");
      	case Thread.NORM_PRIORITY   : return("Normal");
      	case Thread.MAX_PRIORITY    : return("Max");
      	default                     : String s = "    "+prio;
      	                              return(s.substring(s.length()-4));
      }
    }
  }
}
