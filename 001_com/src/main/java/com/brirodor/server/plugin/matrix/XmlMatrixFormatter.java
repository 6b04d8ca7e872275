package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A <code>MatrixFormatter</code> which produces the xml representation of
 * matrix data used by the Matrix and MatrixUpdater plugins. Example:
 * <pre>
 * &lt;Matrix version="1" items="3" records="2" maxRecordCount="2" refItemId="i1" refItemLimit="bh"&gt;
 *    &lt;Items&gt;
 *       &lt;Item id="i1" datatype="categorical" name="Material"/&gt;
 *       &lt;Item id="i2" datatype="real" name="Price"/&gt;
 *       &lt;Item id="i3" datatype="string" name="Supplier"/&gt;
 *    &lt;/Items&gt;
 *    &lt;Records&gt;
 *       &lt;Record no="1"&gt;
 *          &lt;Value itemId="i1"&gt;Sand&lt;/Value&gt;
 *          &lt;Value itemId="i2"&gt;2&lt;/Value&gt;
 *          &lt;Value itemId="i3"&gt;GoodMaterialsIncorporated&lt;/Value&gt;
 *       &lt;/Record&gt;
 *       &lt;Record no="2"&gt;
 *          &lt;Value itemId="i1"&gt;Wood&lt;/Value&gt;
 *          &lt;Value itemId="i2"&gt;5&lt;/Value&gt;
 *          &lt;Value itemId="i3"&gt;CompanyMaterials&lt;/Value&gt;
 *       &lt;/Record&gt;
 *    &lt;/Records&gt;
 * &lt;/Matrix&gt;
 * </pre>
 * XML-specific characters in string values are escaped, i. e. '&lt;' is replaced by '&#38;lt;',
 * '&#38;' by '&#38;amp;' and so on.
 */
public class XmlMatrixFormatter
        implements MatrixFormatter {
    /**
     * parameter name of the XML encoding to be set in the XML header
     */
    private static final String CFG_XML_ENCODING = "XmlEncoding";
    
    /**
     * specifies the XML encoding set in the XML header;
     * the name of this parameter must be accepted by
     * {@link String#getBytes(String)};
     * if <code>null</code>, no XML header is built;
     * default is <code>null</code>
     */
    private final String mXmlEncoding;
    
    /**
     * the formatter's internal result StringBuilder
     */
    private StringBuilder mBuilder;
    
	/**
	 * Constructor.
	 * 
	 * @param config plugin configuration containing the parameters
	 *     referenced in the plugin documentation
     * @throws ConfigurationException on invalid parameter values
	 */
	public XmlMatrixFormatter(Configuration config)
			throws ConfigurationException {
		// A missing parameter means no XML header is written. A trial getBytes rejects an unknown
		// encoding name at configuration time rather than on the first format call.
		mXmlEncoding = config.getTrimmedValue(CFG_XML_ENCODING);
		if (mXmlEncoding != null) {
            try {
                "test".getBytes(mXmlEncoding);
            } catch (UnsupportedEncodingException e) {
                throw new ConfigurationException("invalid "
                        + config.getParameter(CFG_XML_ENCODING)
                        + ": " + e.getMessage());
            }
		}
		mBuilder = new StringBuilder();
	}
	    
	/**
	 * see {@link MatrixFormatter#format(MatrixItemDescription[], List, int, int, Object)}
	 */
	@Override
	public String format(MatrixItemDescription[] items,
			List<List<Object>> records,
			int maxRecordCount, int refItemId, Object refItemLimit)
			throws MatrixFormatterException {

		// The builder is reused and reset on every call, so one instance must not format
		// concurrently. copy() gives each user its own builder.
		mBuilder.setLength(0);
        if (mXmlEncoding != null) {
            mBuilder.append("<?xml version=\"1.0\" encoding=\"").append(mXmlEncoding).append("\"?>");
        }
        final int itemCnt = items.length;
        // The records attribute counts every record, including ones written without any Value
        // element.
        mBuilder.append("<Matrix version=\"1\" items=\"").append(itemCnt);
        final int recCnt = records.size();
        mBuilder.append("\" records=\"").append(recCnt);
        mBuilder.append("\" maxRecordCount=\"").append(maxRecordCount);
        // refItemId is 1-based, and 0 or less omits both reference attributes. refItemLimit is
        // written only together with an ID.
        if (refItemId > 0) {
            mBuilder.append("\" refItemId=\"i").append(refItemId);
            if (refItemLimit != null) {
                mBuilder.append("\" refItemLimit=\"").append(refItemLimit);
            }
        }
        mBuilder.append("\">");

        if (itemCnt == 0) {
            mBuilder.append("<Items/>");
        } else {
            mBuilder.append("<Items>");
            for (int item_i = 0; item_i < itemCnt; item_i++) {
                // Item IDs are 1-based, i1 to iN, matching refItemId and the itemId attributes of
                // the Value elements.
                mBuilder.append("<Item id=\"i").append(item_i + 1);
                MatrixItemDescription item = items[item_i];
                if (item.getDatatype() != null) {
                    mBuilder.append("\" datatype=\"").append(item.getDatatype());
                }
                mBuilder.append("\" name=\"").append(item.getXmlName()).append("\"/>");
            }
            mBuilder.append("</Items>");
        }
        
        if (recCnt == 0) {
            mBuilder.append("<Records/>");
        } else {
            mBuilder.append("<Records>");
            for (int rec_i = 0; rec_i < recCnt; rec_i++) {
                List<Object> record = records.get(rec_i);
                // Values beyond the item count are dropped. For example, with 3 items a record of
                // 5 values writes only i1 to i3, and an empty record becomes a self-closing
                // element.
                int recItemCnt = Math.min(itemCnt, record.size());
                if (recItemCnt == 0) {
                    mBuilder.append("<Record no=\"").append(rec_i + 1).append("\"/>");
                } else {
                    mBuilder.append("<Record no=\"").append(rec_i + 1).append("\">");
                    for (int recItem_i = 0; recItem_i < recItemCnt; recItem_i++) {
                        Object value = record.get(recItem_i);
                        // A null value is omitted entirely, so a record may have fewer Value
                        // elements than items.
                        if (value != null) {
                            mBuilder.append("<Value itemId=\"i").append(recItem_i + 1).append("\">");
                            // Only STRING values are XML-escaped. All other datatypes are appended
                            // as their toString() output.
                            if (items[recItem_i].getDatatype() == Variable.Datatype.STRING) {
                                SysTool.escapeXmlSpecialChars(mBuilder, value.toString());
                            } else {
                                mBuilder.append(value.toString());
                            }
                            mBuilder.append("</Value>");
                        }
                    }
                    mBuilder.append("</Record>");
                }
            }
            mBuilder.append("</Records>");
        }
        mBuilder.append("</Matrix>");
        return mBuilder.toString();
	}
	
	/**
	 * Returns a clone of this formatter with its own result builder.
	 */
	@Override
	public XmlMatrixFormatter copy() {
	    try {
	        XmlMatrixFormatter clone = (XmlMatrixFormatter) this.clone();
	        // The clone shares the encoding but gets its own builder, presized to the current
	        // capacity.
	        clone.mBuilder = new StringBuilder(mBuilder.capacity());
	        return clone;
	    } catch (CloneNotSupportedException e) {
	        throw new RuntimeException(e.getMessage());
	    }	
	}
}
