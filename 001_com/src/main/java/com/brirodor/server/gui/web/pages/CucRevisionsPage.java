/*
 * Renders a page that lists the revisions of every project the session user's tenant may see,
 * shown in a client-side jqxGrid. From it the user can open one revision, or tick two rows and
 * post the pair to the CucsPage handler for comparison. writeBody emits the grid container, the
 * buttons, the empty diff form and the global storeFilterinformation function. expandHeader emits
 * the document-ready script, which builds the data array, configures the grid and wires the
 * events. Grid filters survive a round trip through sessionStorage under
 * SESSION_STORAGE_KEY_FILTER: they are saved before leaving the page, then restored and removed
 * once when the grid is ready. A Name request parameter adds an equal filter on the Name column
 * only when no saved filter exists.
 */
package com.brirodor.server.gui.web.pages;

import com.brirodor.server.cuc.TrxData;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.gui.web.core.WebUtil;
import com.brirodor.server.rsc.user.User;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * HTML page presenting the revisions of the CUCs.
 */
public class CucRevisionsPage extends AbstractPage {
	/**
	* The key to store the filtering information in the browser's session storage
	*/
	static final String SESSION_STORAGE_KEY_FILTER = "rss_filterinformation";
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void expandHeader(HttpSession session, HttpServletRequest request, PrintWriter out) {
		// Null when the request carries no Name; then no addprefilter function is emitted and the
		// ready callback never calls it.
		String name = request.getParameter("Name");
		writeCucRevisionsHeader(out, name, session);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeBody(HttpSession session, HttpServletRequest request, PrintWriter out) {
		out.println("    <div class='page' style='position:absolute;left:20px;top:20px;bottom:20px;right:20px'>");
		out.println("      <h1>BriroDor-Client Document Revisions</h1>");
		writeCucRevisions(out);
		out.println("    </div>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void terminate() {
		
	}


	/**
	 * Order matters: the helper functions and the data variable must be emitted before the grid
	 * configuration that refers to them, and all of it runs inside the jQuery ready callback.
	 */
	private void writeCucRevisionsHeader(PrintWriter out, String name, HttpSession session) {

		out.println("    <script type='text/javascript'>");
		out.println("      $(document).ready(function () {");
		out.println("        var getLocalization = function () {");
		out.println("          var localizationobj = {};");
		// Locale.equals also compares country and variant, so only a default of plain English gets
		// a dot as decimal separator; for example en_US falls into the comma branch.
		out.println("          localizationobj.decimalseparator = " + (Locale.getDefault().equals(Locale.ENGLISH) ? "\".\"" : "\",\"") + ";");
		out.println("          localizationobj.thousandsseparator = " + (Locale.getDefault().equals(Locale.ENGLISH) ? "\",\"" : "\".\"") + ";");
		out.println("          return localizationobj;");
		out.println("        };");
		out.println();
		out.println("        var retrieveFilterinformation = function(){");			
		// JSON.parse(null) yields null, so a missing key makes restorefilter skip all filtering.
		out.println("          var filterinfo_json = sessionStorage.getItem(\""+SESSION_STORAGE_KEY_FILTER+"\");");			 
		out.println("          var filterinfo = JSON.parse(filterinfo_json);");
		out.println("          return filterinfo;");			
		out.println("        };");
		out.println();
		
		// Makes row values safe to concatenate into the HTML attribute strings built below;
		// ampersand is replaced first so the entities added afterwards are not escaped a second
		// time.
		out.println("        var escapeHtml = function (value) {");
		out.println("          return String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;').replace(/'/g, '&#39;');");
		out.println("        };");
		out.println();
		// Each row gets its own form posting that row's Name and Revision; the onclick saves the
		// current filters before navigation so they can be restored when the user comes back.
		out.println("        var buttonRenderer = function (row, column, cellvalue, htmlstring, columnsettings, rowData) {");
		out.println("          var form = \"<form id ='ShowDetailsForm' style='height:40px ;text-align: center; margin-top: 7.5px;' method='post' align='center' action='/"+WebUtil.class2page(CucsPage.class.getName())+"' >\";");
		out.println("          form += \"<input type='hidden' name='Cuc' value='\" + escapeHtml(rowData.Name) + \"'>\";");
		out.println("          form += \"<input type='hidden' name='Rev' value='\" + escapeHtml(rowData.Revision) + \"'>\";");
		out.println("          form += \"<input type='submit' name='submit' onclick='storeFilterinformation()' id='RSButton' value='Show Details' >\";");
		out.println("          form += \"</form>\";");
		out.println("          return form;");
		out.println("        };");
		out.println();
		if (name != null) {
			out.println("        var addprefilter = function () {");
			out.println("          var filtergroup = new $.jqx.filter();");
			out.println("          var filter_or_operator = 1;");
			// The name is embedded in a single-quoted JavaScript literal, so it goes through
			// escapeJsString; for example a'b is written as a\'b.
			out.println("          var filtervalue = '" + escapeJsString(name) + "';");
			out.println("          var filtercondition = 'equal';");
			out.println("          var filter1 = filtergroup.createfilter('stringfilter', filtervalue, filtercondition);");
			out.println("          filtergroup.addfilter(filter_or_operator, filter1);");
			out.println("          $('#jqxgrid').jqxGrid('addfilter', 'Name', filtergroup);");
			out.println("          $('#jqxgrid').jqxGrid('applyfilters');");
			out.println("        };");
			out.println();
		}
		
		// Reverses storeFilterinformation: each saved entry holds the serialized filter group,
		// whose filtercolumn property names the column, plus its filters; every filter is
		// recreated from type, value and condition and added with its saved operator.
		out.println("        var restorefilter = function () {");			
		out.println("          var filterinfo = retrieveFilterinformation();");
		out.println("          sessionStorage.removeItem(\""+SESSION_STORAGE_KEY_FILTER+"\");");  //remove the "filterinformation" from the session storage to avoid double using
		out.println("          if(filterinfo){");
		out.println("            for(var i=0; i<filterinfo.length; i++){");
		out.println("              var column = filterinfo[i];");
		out.println("              var columndatafield = column.filtercolumn.filtercolumn;");
		out.println("              var filtergroup = new $.jqx.filter();");
		out.println("              for(var j=0; j<column.filters.length; j++){"); 
		out.println("                var filterdetails = column.filters[j];");
		out.println("                var filter = filtergroup.createfilter(filterdetails.type, filterdetails.value, filterdetails.condition);");			
		out.println("                filtergroup.addfilter(filterdetails.operator,filter);");
		out.println("              }");
		out.println("              $('#jqxgrid').jqxGrid('addfilter', columndatafield, filtergroup);");
		out.println("            }");
		out.println("            $('#jqxgrid').jqxGrid('applyfilters');");
		out.println("          };");
		out.println("        };");
		out.println();

		// Must be written before source, because localdata refers to the data variable declared
		// there.
		writeCucRevisionsData(out, session);
		out.println();
		out.println("        var source = {");
		out.println("          datatype: 'json',");
		out.println("          datafields: [");
		out.println("            { name: 'Diff', type: 'bool' },");
		out.println("            { name: 'Name', type: 'string' },");
		out.println("            { name: 'Revision', type: 'number' },");
		out.println("            { name: 'Status', type: 'string' },");
		out.println("            { name: 'EditBy', type: 'string' },");
		out.println("            { name: 'EditOn', type: 'string' },");
		out.println("          ],");
		out.println("          localdata: data");
		out.println("        };");
		out.println();
		out.println("        var dataAdapter = new $.jqx.dataAdapter(source);");
		out.println();

		out.println("        $('#jqxgrid').jqxGrid(");
		out.println("        {");
		out.println("          width: '100%',");
		out.println("          height: '80%',");
		out.println("          rowsheight: 40,");
		out.println("          theme: 'rs-jqwidgets',");
		out.println("          columnsResize: true,");
		out.println("          altrows: true,");
		out.println("          editable: true,");
		out.println("          sortable: true,");
		out.println("          showsortcolumnbackground: false,");
		out.println("          filterable: true,");
		out.println("          showfilterrow: true,");
		out.println("          showfiltercolumnbackground: false,");
		// A saved filter takes precedence; the Name prefilter is applied only when no filter
		// information is stored.
		out.println("          ready: function () {");
		out.println("            if(sessionStorage.getItem(\""+SESSION_STORAGE_KEY_FILTER+"\") !== null)");
		out.println("              restorefilter();");
		if (name != null) {
			out.println("            else");
			out.println("              addprefilter();");
		}
		out.println("          },");	
		out.println("          selectionmode: 'none',");
		out.println("          source: dataAdapter,");
		out.println("          localization: getLocalization(),");
		out.println("          columns: [");
		out.println("            { text: '    ', datafield: 'Diff', columntype: 'checkbox', threestatecheckbox: false, cellsalign: 'center', align: 'center', editable: true, filterable:false},");
		out.println("            { text: 'Name', datafield: 'Name', columntype: 'textbox', filtertype:'checkedlist', width:'20%', cellsalign: 'left', align: 'center', editable: false},");
		out.println("            { text: 'Revision', datafield: 'Revision', filtertype:'number', width: '10%', cellsalign: 'center', align: 'center', editable: false},");
		out.println("            { text: 'Status', datafield: 'Status', filtertype:'checkedlist', width: '15%', cellsalign: 'left', align: 'center', editable: false},");
		out.println("            { text: 'Last edited by', datafield: 'EditBy', columntype: 'textbox', filtertype:'checkedlist', width: '15%', cellsalign: 'left', align: 'center', editable: false},");
		out.println("            { text: 'Last edited on', datafield: 'EditOn', columntype: 'textbox', filtertype:'textbox', width: '20%', cellsalign: 'right', align: 'center', editable: false},");
		out.println("            { text: 'Action', datafield: 'Action', align: 'center', cellsalign: 'center', cellsRenderer: buttonRenderer, editable: false, filterable: false, sortable: false}");
		out.println("          ]");
		out.println("        });");
		out.println();
		// Tracks the Diff checkboxes: numberOfSelectedRows counts ticks, row1 holds the older
		// ticked row and row2 the newer, with -1 meaning none.
		out.println("        var numberOfSelectedRows = Number('0');");
		out.println("        var row1 = Number('-1');");
		out.println("        var row2 = Number('-1');");
		out.println();
		out.println("        $('#jqxgrid').bind('cellendedit', function (event)");
		out.println("        {");
		out.println("          var rowindex = event.args.rowindex;");
		// A true value means the box was ticked. On a third tick the oldest row is unselected and
		// unticked and the pair shifts; for example, ticks on rows 3 and 5 and then 7 leave row1=5
		// and row2=7 with row 3 cleared.
		out.println("          if (event.args.value) {");
		out.println("            if(numberOfSelectedRows == 0){");
		out.println("              numberOfSelectedRows += 1;");
		out.println("              row1 = rowindex;");
		out.println("              $('#jqxgrid').jqxGrid('selectrow',row1)");
		out.println("            }");
		out.println("            else if(numberOfSelectedRows == 1){");
		out.println("              numberOfSelectedRows += 1;");
		out.println("              row2 = rowindex;");
		out.println("              $('#jqxgrid').jqxGrid('selectrow',row2)");
		out.println("            }");
		out.println("            else if(numberOfSelectedRows >= 2){");
		out.println("              $('#jqxgrid').jqxGrid('unselectrow', row1);");
		out.println("              $('#jqxgrid').jqxGrid('setcellvalue', row1, \"Diff\", \"false\")");
		out.println("               row1 = row2;");
		out.println("               row2 = rowindex;");
		out.println("              $('#jqxgrid').jqxGrid('selectrow',row2)");
		out.println("            }");
		// On an untick the count drops. If row2 was unticked it is cleared; any other row is
		// treated as row1, so row2 moves up. For example, rows 5 and 7 with row 5 unticked leave
		// row1=7 and row2=-1.
		out.println("          }else{");
		out.println("            numberOfSelectedRows -= 1;");
		out.println("            if(rowindex == row2){");
		out.println("              $('#jqxgrid').jqxGrid('unselectrow', row2);");
		out.println("              row2 = -1;");
		out.println("            }");
		out.println("            else{");
		out.println("              $('#jqxgrid').jqxGrid('unselectrow', row1);");
		out.println("              row1 = row2;");
		out.println("              row2 = -1;");
		out.println("            }");
		out.println("          }");
		out.println("        });");
		out.println();
		out.println("        $('#clearfilteringbutton').jqxButton({ theme: 'rs-jqwidgets',height: 25, width: 200});");
		out.println("        $('#clearfilteringbutton').click(function () {");
		out.println("          $(\"#jqxgrid\").jqxGrid('clearfilters');");
		out.println("        });");
		out.println();
		out.println("        $('#jqxButton').jqxButton({ theme: 'rs-jqwidgets', height : 25, width: 200 });");
		// Filters are saved before validation. Returning false from the jQuery handler stops the
		// submit button's default form submission when the count is wrong.
		out.println("        $('#jqxButton').on('click', function () {");		
		out.println("          storeFilterinformation()");		
		out.println("          var getselectedrowindexes = $('#jqxgrid').jqxGrid('getselectedrowindexes');");
		// Counts the rows selected through the selectrow calls in the cellendedit handler.
		out.println("          if (getselectedrowindexes.length != 2)");
		out.println("          {");
		out.println("            alert('Exactly two revisions have to be selected: You selected ' + getselectedrowindexes.length);");
		out.println("            return false;");
		out.println("          }");
		out.println("          if (getselectedrowindexes.length == 2)");
		out.println("          {");
		out.println("            var selectedRowData1 = $('#jqxgrid').jqxGrid('getrowdata', getselectedrowindexes[0]);");
		out.println("            var selectedRowData2 = $('#jqxgrid').jqxGrid('getrowdata', getselectedrowindexes[1]);");
		out.println("            var Cuc1 = selectedRowData1.Name;");
		out.println("            var Cuc2 = selectedRowData2.Name;");
		out.println("            var Revision1 = selectedRowData1.Revision;");
		out.println("            var Revision2 = selectedRowData2.Revision;");
		// The hidden fields are added to the otherwise empty diffForm just before it is submitted,
		// carrying both names and revisions plus a Diff marker.
		out.println("            $('form[name=diffForm]').append('<input type=\"hidden\" name=\"Diff\" value=\"Diff\" >');");
		out.println("            $('form[name=diffForm]').append('<input type=\"hidden\" name=\"Cuc1\" value=\"' + escapeHtml(Cuc1) + '\" >');");
		out.println("            $('form[name=diffForm]').append('<input type=\"hidden\" name=\"Cuc2\" value=\"' + escapeHtml(Cuc2) + '\" >');");
		out.println("            $('form[name=diffForm]').append('<input type=\"hidden\" name=\"Rev1\" value=\"' + escapeHtml(Revision1) + '\" >');");
		out.println("            $('form[name=diffForm]').append('<input type=\"hidden\" name=\"Rev2\" value=\"' + escapeHtml(Revision2) + '\" >');");
		out.println("            $('form[name=diffForm]').submit();");
		out.println("          }");
		out.println("        });");
		out.println();
		out.println("      });");
		out.println("    </script>");
	}
	
	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal within a script block.
	 */
	private static String escapeJsString(String value) {
		// Backslash is escaped so that the escapes added here are not cancelled. Angle brackets
		// become \x3c and \x3e so a value such as </script> cannot end the script block. U+2028
		// and U+2029 are line terminators inside JavaScript strings. A null value throws
		// NullPointerException at value.length().
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Write the data-array for CucRevisionsHeader().
	 * @param out The {@link PrintWriter} for the output.
	 * @param session The {@link HttpSession} providing the necessary information about the client.
	 */
	private void writeCucRevisionsData(PrintWriter out, HttpSession session) {
		
		// Without a user in the session no entries are written, leaving data as an empty array and
		// the grid empty.
		User user = (User)session.getAttribute("com.brirodor.server.gui.web.core.SessionAttributes.USER");
		CucRevisionService revisionService = CucRevisionService.getInstance();
		// Project names are used in the order the service returns them; unlike the overview page,
		// they are not sorted here.
		String[] projectNames = revisionService.getProjectNames();
		out.println("        var data = [");
		// Counts entries across all projects, so the comma separator goes before every entry
		// except the very first one.
		int i = 0;
		for (String projectName : projectNames) {
			if (user != null && user.getTenant().isCucVisible(projectName)) {
				List<CucRevision> revisions = revisionService.getRevisions(projectName);
				if (revisions.size() > 0) {
					for (CucRevision revision : revisions) {
						int revisionNumber = revision.getRevision();
						TrxData lastChange = revision.getLastChange();
						if (i > 0) out.println(",");
						out.print("          ");
						out.print("{'Diff': 'false', ");
						out.print("'Name': '" + escapeJsString(projectName) + "', ");
						out.print("'Revision': '" + revisionNumber + "', ");
						// The status name rfp is shown as ready for production; any other name is
						// shown as returned.
						out.print("'Status': '" + escapeJsString(revision.getStatusName().equals("rfp") ? "ready for production" : revision.getStatusName()) + "', ");
						// A revision without last-change data shows unknown. String.valueOf turns
						// a null editor or timestamp into the text null.
						out.print("'EditBy': '" + escapeJsString(lastChange == null ? "unknown" : String.valueOf(lastChange.getBy())) + "', ");
						out.print("'EditOn': '" + escapeJsString(lastChange == null ? "unknown" : String.valueOf(lastChange.getOn())) + "', ");
						out.print("'Action': '" + escapeJsString(projectName) + "'}");
						i++;
					}
				}	
			}
		}
		out.println();

		out.println("        ];");
	}
	
	/**
	 * Write the data table.
	 * @param out The {@link PrintWriter} for the output.
	 */
	private void writeCucRevisions(PrintWriter out) {
		// The inline script runs while the body is parsed and defines storeFilterinformation as a
		// global. That makes it callable both from the header's ready code and from the onclick of
		// each row form.
		out.println("      <div id='jqxWidget' style='float: left; width:100%; height:90%;'>");
		out.println("        <div id='jqxgrid'>");
		out.println("          <script type='text/javascript'>");
		out.println("            var storeFilterinformation = function(){");
		out.println("            var filterinfo = new Array;");
		// Returns one entry per filtered column; its filters are copied into a plain array so they
		// can be stored next to the group as JSON.
		out.println("            var jqx_filtergroups = $('#jqxgrid').jqxGrid('getfilterinformation');");
		out.println("            for(var i=0; i< jqx_filtergroups.length; i++){"); 
		out.println("              var column= new Object;");
		out.println("              var jqx_filtergroup = jqx_filtergroups[i];");
		out.println("              var filters = new Array;  ");
		out.println("              var jqx_filters = jqx_filtergroup.filter.getfilters();");
		out.println("              for(var j = 0; j < jqx_filters.length; j++){");
		out.println("                filters.push(jqx_filters[j]);");
		out.println("              }");
		out.println("              column={ filtercolumn: jqx_filtergroup, filters: filters};");
		out.println("              filterinfo.push(column);");
		out.println("            }");
		out.println("            var filterinfo_json =JSON.stringify(filterinfo);");
		out.println("            sessionStorage.setItem(\""+SESSION_STORAGE_KEY_FILTER+"\", filterinfo_json);");
		out.println("            };");
		out.println("          </script>");
		out.println("        </div>");
		out.println("        <input style='margin-top: 10px;' value='Remove Filter' id='clearfilteringbutton' type='button' >");
		// Holds only the submit button; the hidden fields are appended by the jqxButton click
		// handler.
		out.println("        <form name=\"diffForm\" method='post' action='/"+WebUtil.class2page(CucsPage.class.getName())+"'>");
		out.println("          <input type='submit' value='Compare Selected Revisions' id='jqxButton' style='margin-top: 10px;' >");
		out.println("        </form>");
		out.println("      </div>");
	}
}
