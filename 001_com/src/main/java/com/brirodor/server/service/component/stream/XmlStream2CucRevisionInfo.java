/*
 * Answers a stream of XML project queries with XML descriptions of operational CUC revisions,
 * writing each answer while the request is still being parsed. request() unmarshals the input with
 * JAXB over a StAX reader, and a listener writes the XML prolog and a Version element when the
 * root element starts. For each RequestProject that completes, the listener collects the matching
 * names and revisions from the CucPool into a ResponseProject and marshals it as a fragment.
 * Checked exceptions from the listener travel out as UndergroundException and are unwrapped in
 * request(). finish() must follow request(): it appends an optional Error element and the closing
 * root tag, then resets all per-stream state for the next stream.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <b>INPUT:</b> XML-request: <pre>
 * &lt;RSDecEng&gt;
 *   &lt;RequestProject&gt;
 *     &lt;Name&gt;name&lt;/Name&gt;
 *     &lt;Revision&gt;revision&lt;/Revision&gt;
 *     &lt;Details&gt;0,1&lt;/Details&gt;
 *   &lt;/RequestProject&gt;
 * &lt;/RSDecEng&gt;</pre> <b>OUTPUT:</b>
 * {@link Cuc CUC}-revision information <b>OUTPUT
 * RESPONSE:</b> XML-response: <pre>
 * &lt;ResponseProject&gt;
 *   &lt;Count&gt;&lt;/Count&gt;
 *   &lt;Project&gt;
 *     &lt;Name&gt;cuc&lt;/Name&gt;
 *     &lt;Revision&gt;revision&lt;/Revision&gt;
 *     &lt;Definition&gt;
 *       &lt;Inputs&gt;...&lt;/Inputs&gt;
 *       &lt;Outputs&gt;...&lt;/Outputs&gt;
 *     &lt;/Definition&gt;
 *   &lt;/Project&gt;
 *   ...
 * &lt;/ResponseProject&gt;</pre>
 * <p>
 * <b>PARAMETERS:</b>
 * <ul>
 * <li><b>ResponseEncoding</b> (<u>optional</u>): character-encoding of the
 * output file, e.g. <code>ISO-8859-1</code>; the default is the
 * character-encoding declared in the input file or <code>UTF-8</code> if no
 * character-encoding is declared in the input file.</li>
 * <li><b>SendErrorXML</b> (<u>optional</u>): send an error message as
 * <code>Error</code> element within the response; the default is <code>false</code>.</li>
 * </ul>
 * </p>
 */
public class XmlStream2CucRevisionInfo extends AbstractComponent<ComponentStream, Void>
{
	private final static String  CFG_RESPONSE_ENCODING = "ResponseEncoding";
	private final static String  CFG_XML_SEND_ERROR    = "SendErrorXML";
	
	private final static String  DEF_RESPONSE_ENCODING = "UTF-8";
	private final static boolean DEF_XML_SEND_ERROR    = false;
	
	/**
	 * Written into the Version element of the hand-built prolog, not taken from the input.
	 */
	private final static String XML_FORMAT_VERSION  = "3.11";

	/**
	 * Configured encoding, or null if none is configured; null lets request() adopt the input
	 * document's encoding for each stream.
	 */
	private final              String  mResponseEncoding;
	private final              boolean mSendErrorMsg;
	                           
	private                    OutputStream mOutputStream  = null;
	/**
	 * First failure of the current stream; finish() reports it as an Error element when
	 * SendErrorXML is on.
	 */
	private                    Exception    mException      = null;
	/**
	 * Java charset name used to turn every written string into bytes; it may be replaced per
	 * stream by the input's encoding.
	 */
	private                    String       mCharset        = null;
	/**
	 * Encoding name put into the XML declaration; it is null until request() fills it in when no
	 * encoding is configured.
	 */
	private                    String       mXmlEncoding    = null;
	/**
	 * Index of the next RequestProject in the stream, counting skipped requests too, so that it
	 * can be compared with mSkip.
	 */
	private                    long         mRequestCount   = 0L;
	private                    long         mSkip           = 0L;
	/**
	 * Set once the prolog is on the stream; finish() writes the closing root tag only then, so a
	 * failure before the root element leaves no dangling end tag.
	 */
	private                    boolean      mXmlPrologWritten = false;
	                           
	/**
	 * Constructor.
	 * 
	 * @param  parameter
	 * 				component parameter
	 * @throws ConfigurationException
	 *			 if the parameter is wrong
	 */
	public XmlStream2CucRevisionInfo (final Configuration parameter)
			throws ConfigurationException 
	{
		super (parameter);
		
		mResponseEncoding = parameter.getTrimmedValue(CFG_RESPONSE_ENCODING);
		
		mCharset = (mResponseEncoding == null) ? DEF_RESPONSE_ENCODING : mResponseEncoding;
		// Encoding a sample string is enough to reject an unknown charset name while configuring,
		// instead of failing on the first response.
		try 
		{
			"test".getBytes(mCharset);
		} 
		catch (final UnsupportedEncodingException ex) 
		{
			throw new ConfigurationException("invalid " + parameter.getParameter(CFG_RESPONSE_ENCODING) + ": " + mCharset);
		}
		// Stays null when nothing is configured, which tells request() to take the declaration
		// from the input.
		mXmlEncoding = mResponseEncoding;
		
		mSendErrorMsg = parameter.getValue(CFG_XML_SEND_ERROR, DEF_XML_SEND_ERROR);
	}
	
	/**
	 * Handle model properties and overridden, e.g. the <i>skip records</i>
	 * property.
	 */
	@Override
	public void handleProperty (final Object key, final Object val) throws ComponentException 
	{
		super.handleProperty (key, val);
		// A resumed run sets how many leading RequestProject elements already got an answer; those
		// are read but not answered again.
		if (key == ComponentProperties.skipRecords)
			mSkip = (Long)val;
	}

	/**
	 * The JAXB listener methods cannot throw checked exceptions, so failures are wrapped in this
	 * runtime type to cross unmarshal() and are unwrapped in request().
	 */
	private static class UndergroundException extends RuntimeException
	{
		private UndergroundException (final Exception cause) {
			super (cause);
		}
	}
	
	/**
	 * JAXB binding of the request root; the listener handles each RequestProject as its element
	 * ends, so the work is done during parsing rather than on the result.
	 */
	@SuppressWarnings("unused")
	@XmlRootElement(name = "RSDecEng")
	private static class RSDecEng 
	{
		@XmlElement(name="RequestProject")
		private RequestProject mRequestProject;
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "RequestProject")
	private static class RequestProject 
	{
		@XmlElement(name = "Name")
		private String mName;
		@XmlElement(name = "Revision")
		private String mRevision;
		@XmlElement(name = "Details")
		private int    mDetails;
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "ResponseProject")
	private static class ResponseProject 
	{
		@XmlElement(name = "Count")
		private int mCount;
		@XmlElement(name = "Project", required = true)
		private List<Project> mProjects;

		/**
		 * No-argument constructors in these classes let JAXB create instances; the other
		 * constructors build response objects from a CUC.
		 */
		private ResponseProject () 
		{}

		private ResponseProject (final List<Project> projects) throws Cuc.InvalidCucException 
		{
			// The Count element repeats the number of Project elements, so an empty match still
			// answers with Count 0.
			mCount = projects.size();
			mProjects = projects;
		}
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "Project")
	private static class Project {
		@XmlElement(name = "Name")
		private String mName;
		@XmlElement(name = "Revision")
		private String mRevision;
		@XmlElement(name = "Definition")
		private Definition mDefinition;

		private Project () 
		{}

		private Project (final CucPool cucPool, final String name, final Revision revision, final boolean detail)
				throws Cuc.InvalidCucException 
		{
			mName = name;
			mRevision = revision.toString();
			if (detail) 
			{
				// The CUC is taken from the pool only when details are wanted, and the finally
				// block gives it back even if loading or reading its variables fails.
				final Cuc cuc = cucPool.getCuc(Status.OPERATIONAL, name, revision);
				try 
				{
					cuc.load();
					mDefinition = new Definition(cuc);
				} 
				finally 
				{
					cucPool.reuseCuc(cuc);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "Definition")
	private static class Definition {
		@XmlElement(name = "Inputs")
		private VariableList mInputs;
		@XmlElement(name = "Outputs")
		private VariableList mOutputs;

		private Definition () 
		{}

		private Definition (final Cuc cuc) 
		{
			// Defaults are set before the variable lists are built, because each Var reads its
			// Default element from the CUC's current value.
			cuc.setDefaultValues();
			mInputs  = new VariableList(cuc, cuc.getInputVariables());
			mOutputs = new VariableList(cuc, cuc.getOutputVariables());
		}
	}

	private static class VariableList 
	{
		@XmlElement(name = "Count")
		private int mCount;
		@XmlElement(name = "Var")
		private List<Var> mVariables;

		private VariableList () 
		{}

		private VariableList (final Cuc cuc, final Variable[] variables) 
		{
			// Count mirrors the array length; the list is presized to it and keeps the variables
			// in array order.
			mCount = variables.length;
			mVariables = new ArrayList<Var>(mCount);
			for (final Variable variable : variables) 
				mVariables.add(new Var(cuc, variable));
		}
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "Var")
	private static class Var
	{
		@XmlElement(name = "Name")
		private String mName;
		@XmlElement(name = "Alias")
		private String mAlias;
		@XmlElement(name = "Type")
		private String mType;
		@XmlElement(name = "Default")
		private String mDefault;
		@XmlElement(name = "TypeInfo")
		private TypeInfo mTypeInfo;

		private Var () 
		{}

		private Var (final Cuc cuc, final Variable variable) 
		{
			// Name holds the variable's ID and Alias holds its name, so the element names differ
			// from the getters.
			mName     = variable.getID();
			mAlias    = variable.getName();
			mType     = variable.getType().getName();
			mDefault  = cuc.getValue(variable).toString();
			mTypeInfo = new TypeInfo(cuc, variable);
		}
	}

	@SuppressWarnings("unused")
	@XmlRootElement(name = "TypeInfo")
	private static class TypeInfo 
	{
		@XmlElement(name = "Min")
		private Double       mMin;
		@XmlElement(name = "Max")
		private Double       mMax;
		@XmlElement(name = "Count")
		private Integer      mCount;
		@XmlElement(name = "Name")
		private List<String> mNames;

		private TypeInfo () 
		{}

		private TypeInfo (final Cuc cuc, final Variable variable) 
		{
			// Categorical variables report their category IDs and their count; all others report
			// Min and Max. The fields left null are omitted from the marshalled element.
			if(variable instanceof VariableCategorical) 
			{
				mNames = Arrays.asList(((VariableCategorical)variable).getIds());
				mCount = mNames.size();
			} 
			else 
			{
				mMin = cuc.getMin(variable);
				mMax = cuc.getMax(variable);
			}
		}
	}

	private static class Wildcard 
	{
		private final Pattern mPattern;
		
		private Wildcard (final String wildcard) 
		{
			// Turns a name pattern in which '*' stands for any run of characters into a
			// case-sensitive regex that must match the whole name.
			final StringBuilder regex = new StringBuilder();
			// Limit -1 keeps empty trailing parts, so a trailing '*' still adds '.*'. For example,
			// "Ab*cd" becomes \QAb\E.*\Qcd\E: both "Ab" and "cd" must match in case, so
			// "Abxcd" matches and "AbxCD" does not.
			final String[] parts = wildcard.split("\\*", -1);
			for (int i = 0; i < parts.length; ++i)
			{
				// Each '*' becomes .* between the literal pieces; for "*ab" the pieces are "" and
				// "ab", giving .*\Qab\E.
				if (i > 0)
					regex.append(".*");
				// Literal pieces are quoted so regex characters such as '.' in a name match only
				// themselves.
				if (!parts[i].isEmpty())
					regex.append(Pattern.quote(parts[i]));
			}
			mPattern = Pattern.compile(regex.toString());
		}
		
		private boolean matches (final String s) 
		{
			
			// matches() needs the whole name to fit, so "Ab*" accepts "Abc" but not "xAbc".
			return mPattern.matcher(s).matches();
		}
	}

	@Override
	public void request (final ComponentStream componentStream) 
			throws ComponentException 
	{
		assert mOutputStream == null;
		mOutputStream = componentStream.getOutputStream();
		final Marshaller marshaller;
		
		try 
		{
			// The marshaller is configured once per stream and reused for every ResponseProject in
			// it.
			marshaller = JAXBContext.newInstance(ResponseProject.class).createMarshaller();
			
			marshaller.setProperty(Marshaller.JAXB_ENCODING,         mCharset);
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Fragment mode suppresses the XML declaration on each marshalled ResponseProject,
			// since the prolog is written by hand once per stream.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT,         Boolean.TRUE); 
			try 
			{
				// This property name is understood only by the JDK-internal JAXB implementation;
				// others reject it.
				marshaller.setProperty("com.sun.xml.internal.bind.indentString", "  ");
			} 
			catch (final PropertyException ex) 
			{
				// ignore exception: just don't indent output
			}
			
			// setup XML-reader
			final XMLInputFactory factory = XMLInputFactory.newInstance();
			// requests need neither DTDs nor external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			// The factory is set up before the reader exists because the reader takes its settings
			// from the factory when it is created.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			final XMLStreamReader reader = factory.createXMLStreamReader(componentStream.getInputStream());
			
			// check file encoding when charset is not forced
			if (mResponseEncoding == null) 
			{
				mXmlEncoding = (reader.getCharacterEncodingScheme() == null) 
						? DEF_RESPONSE_ENCODING 
						: reader.getCharacterEncodingScheme();
				mCharset = (reader.getEncoding() == null) 
						? DEF_RESPONSE_ENCODING 
						: reader.getEncoding();
				try 
				{
					// Replaces the default encoding set above, so that marshalled fragments match
					// the prolog's bytes.
					marshaller.setProperty(Marshaller.JAXB_ENCODING, mCharset);
				} 
				catch (final PropertyException ex) 
				{
					throw new UndergroundException (new ComponentException("invalid encoding " + mCharset + ": " + ex.getMessage()));
				}
			}

			// setup unmarshaller
			final Unmarshaller unmarshaller = JAXBContext.newInstance(RSDecEng.class).createUnmarshaller();
			// The listener runs during unmarshal(), so responses are streamed out request by
			// request rather than after the whole input is read.
			unmarshaller.setListener(new Unmarshaller.Listener(){

				@Override
				public void beforeUnmarshal(final Object object, final Object object1)
				{
					// write the prolog before the first unmarshaller-object (RSDecEng)
					if (object instanceof RSDecEng) 
					{
						try 
						{
							final StringBuilder buffer = new StringBuilder(150);
							buffer.append("<?xml version=\"1.0\" encoding=\"").append(mXmlEncoding ).append("\"?>\n");
							buffer.append("<RSDecEng>\n");
							buffer.append("  <Version>")          .append(XML_FORMAT_VERSION          ).append("</Version>\n");
						    // The prolog bytes use the same charset as the later fragments, so the
						    // stream has one consistent encoding.
						    mOutputStream.write(buffer.toString().getBytes(mCharset));
						    mXmlPrologWritten = true;
						} 
						catch (final IOException ex) 
						{
							throw new UndergroundException (new ComponentException(ex.getMessage()));
						}
					}
				}
				
				@Override
				public void afterUnmarshal(final Object object, final Object object1)
				{
					// process first-level request-objects
					if (object instanceof RequestProject) 
					{
						// check if process is interrupted; 
						if (mIsInterrupted)
							throw new UndergroundException(new InterruptedComponentException(
									(mRequestCount > mSkip) ? mRequestCount : mSkip));
						// Interruption is checked before each request, and it reports the larger
						// of mRequestCount and mSkip, so a resume never restarts before the skip
						// point; with skip 5 and count 2 it reports 5.
						try 
						{
							// write response
							if (mRequestCount >= mSkip) 
							{
								final RequestProject requestProject = (RequestProject)object;
								// Only a Details value of exactly 1 adds definitions; 0, another
								// number or a missing element gives names and revisions only.
								final boolean details = requestProject.mDetails == 1;
								final CucPool cucPool = CucPool.getInstance();
								final SortedMap<String, SortedSet<Revision>> modelRevisions = cucPool.getOperationalRevisions();
								// A bare "*" needs no regex and matches every name.
								final Wildcard wildcard = "*".equals(requestProject.mName) ? null : new Wildcard(requestProject.mName);
								final List<Project> projects = new ArrayList<Project>();
								// The sorted map and sets put the projects in name order and then
								// in revision order.
								for (final Map.Entry<String, SortedSet<Revision>> e1 : modelRevisions.entrySet()) 
								{
									final String name = e1.getKey();
									// A missing Revision element selects every revision; otherwise
									// the revision's text must be equal to the requested string.
									if (wildcard == null || wildcard.matches(name)) 
										for (final Revision c : e1.getValue()) 
											if (requestProject.mRevision == null || (requestProject.mRevision.equals(c.toString()))) 
												projects.add(new Project(cucPool, name, c, details));
								}
								// Each answer goes straight to the output stream behind the
								// prolog, followed by a newline that separates consecutive
								// fragments.
								marshaller.marshal(new ResponseProject(projects), mOutputStream);
								mOutputStream.write("\n".getBytes(mCharset));
							}
							// Incremented whether or not the request was answered, keeping the
							// count aligned with the position in the input.
							++mRequestCount;
						} 
						catch (final IOException ex) 
						{
							throw new UndergroundException (ex);
						} 
						catch (final JAXBException ex) 
						{
							throw new UndergroundException (ex);
						} 
						catch (final Cuc.InvalidCucException ex) 
						{
							throw new UndergroundException (ex);
						}
					}
				}
			});
			// Drives the whole pass: parsing, prolog, interruption checks and every response all
			// happen inside this call.
			unmarshaller.unmarshal(reader);
		} 
		catch (final UndergroundException ex) 
		{
			// The body always ends in a throw, so only the direct cause is examined. An
			// interruption is not recorded as an error, so no Error element is produced for it.
			for (Exception cause = (Exception)ex.getCause(); ; cause = (Exception)ex.getCause()) 
			{
				if (!(cause instanceof InterruptedComponentException)) // InterruptedComponentException is no error
					mException = cause;
				// ComponentException causes are rethrown unchanged; any other cause is wrapped
				// with its stack trace as the message.
				if (cause instanceof ComponentException)
					throw (ComponentException)cause;
				throw new ComponentException(SysTool.getStackTrace(cause));
			}
		} 
		catch (final XMLStreamException ex) 
		{
			mException = ex;
			throw new ComponentException(SysTool.getStackTrace(ex));
		} 
		catch (final JAXBException ex) 
		{
			mException = ex;
			throw new ComponentException(SysTool.getStackTrace(ex));
		}
	}
	
	@Override
	public void finish() throws ComponentException 
	{
		try 
		{
			try 
			{
				// The parent's finish runs first; the finally still closes the XML even if it
				// throws.
				super.finish();
			}
			finally 
			{
				if (mOutputStream != null && mXmlPrologWritten) 
				{
					try 
					{
						// The message goes inside a CDATA section so markup characters in it
						// cannot break the XML; a null message falls back to the cause's message.
						if (mSendErrorMsg && mException != null)
						{
							String errorMsg = mException.getMessage();
							// if null, get cause message
							if (errorMsg == null && mException.getCause() != null)
								errorMsg = mException.getCause().getMessage();
							mOutputStream.write(("\n<Error>\n  <![CDATA[" + errorMsg + "]]>\n</Error>\n").getBytes(mCharset));
						}
						// Closes the root element opened in the prolog, leaving a complete
						// document for any input that reached the root element.
						mOutputStream.write("</RSDecEng>".getBytes(mCharset));
					}
					catch (final IOException ex) {
						throw new ComponentException(ex.getMessage());
					}
				}
			}
		}
		finally 
		{
			// Resetting every per-stream field lets the same instance process another stream;
			// mCharset and mXmlEncoding return to their configured values because request() may
			// have taken them from the input.
			mOutputStream    = null;
			mException       = null;
			mCharset         = (mResponseEncoding == null) ? DEF_RESPONSE_ENCODING : mResponseEncoding;
			mXmlEncoding     = mResponseEncoding;
			mRequestCount    = 0L;
			mSkip            = 0L;
			mXmlPrologWritten = false;
		}
	}
}
