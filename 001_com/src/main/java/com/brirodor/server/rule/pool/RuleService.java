/*
 * A single static instance is created by startup only when the profile has a Rule section. It
 * reads its settings, mounts a synchronized Jetty handler at the context path of a pooled HTTP
 * server, and registers itself with RulePool; shutdown stops the handler and then releases the
 * pool. Each call to the handler first opens a timestamped zip file. It then checks the method,
 * charset and body size, and parses the body with StAX and JAXB. The parsed rule sets are added to
 * the pool, which is saved after every set. Once the body has parsed, the request XML is archived
 * in the zip; any marshalled response that was sent is archived next to it; and the pool's history
 * always records the archive id, client address and zip name.
 */
package com.brirodor.server.rule.pool;

import com.elsatra.common.DateUtils;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.http.DuplicateContextPathException;
import com.brirodor.server.http.RssHttpServer;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.io.http.HttpReader;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rule.RuleConverter;
import com.brirodor.server.rule.RuleSet;
import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.xml.request.RuleManagementTag;
import com.brirodor.server.rule.xml.response.MessageTag;
import com.brirodor.server.rule.xml.response.ResponseRuleManagementTag;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.LengthInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Registers an HTTP handler that accepts rule sets as XML POST requests and
 * adds them to the RulePool. Each request and its response are archived in a
 * zip file in the rule pool's base directory.
 */
public class RuleService implements RulePoolClient
{
	// -------------------- class elements --------------------
	private static final Logger LOG = Logger.getLogger(RuleService.class);
	/**
	 * Version number written into every response tag.
	 */
	private static final int CURRENT_RESPONSE_VERSION = 1;
	/**
	 * Configuration key; when true, responses carry no date.
	 */
	private static final String CFG_NO_RESPONSE_DATE = "NoResponseDate";
	
	private static final String DEF_CONTEXT_PATH = "/rule";
	private static final String DEF_BASE_DIR = "rule";
	private static final String DEF_CHARSET = "UTF-8";
	
	private static final String XML_EXT = ".xml";
	private static final String SERVICE_NAME = "RuleService";
	
	/**
	 * Set by startup and cleared by shutdown; both are synchronized on the class, so they never
	 * run at the same time.
	 */
	private static RuleService sInstance = null;

	// -------------------- static methods --------------------
	public static synchronized void startup(Profile aP) throws ConfigurationException
	{
		// Without a Rule section nothing is created, and shutdown then does nothing.
		if(aP.getSection("Rule") != null)
		{
			// Only checked when assertions are enabled; a second startup without shutdown would
			// trip it.
			assert sInstance == null;
			LOG.log(LogCode.RSW_1001);
			sInstance = new RuleService(aP);
			// The pool is started before the handler is mounted, so RulePool.getInstance() inside
			// the handler finds a pool from the first request.
			RulePool.startup(aP,sInstance);
			try
			{
				sInstance.start();
				LOG.log(LogCode.RSW_1002, RulePool.getInstance().size());
			}
			catch(RuleServiceException aEx)
			{
				throw new ConfigurationException(aEx.getMessage());
			}	
		}
	}
	
	public static synchronized void shutdown() 
	{
		if(sInstance != null)
		{
			// The handler is removed before the pool shuts down, so no new request reaches a pool
			// that is going away.
			sInstance.terminate();
			RulePool.shutdown(sInstance);
			sInstance = null;
		}
	}
	// -------------------- instance elements --------------------
	private final RssHttpServer mHttpServer;
	private final String mContextPath;
	private final RuleServiceHandler mHttpHandler;
	private final File mBaseDir;
	
	// -------------------- constructor --------------------
	private RuleService(Profile aProfile) throws ConfigurationException
	{
		Configuration config = Configuration.valueOf(aProfile,"Rule");
		
		String serverCfg = config.getTrimmedRequiredValue("HttpServer");
		
		// The HttpServer value names another section of the same profile, which holds the server
		// settings.
		Configuration hsCFg = Configuration.valueOf(config.getProfile(),serverCfg);
		
		if(!hsCFg.existsSection())
		{
			throw new ConfigurationException("invalid "+config.getParameter("HttpServer")+": cannot find section ["+serverCfg+"]");
		}
		
		// Servers come from a shared pool; a context path that is already taken on the server is
		// reported later by start as DuplicateContextPathException.
		mHttpServer = RssHttpServerPool.get(hsCFg);
		
		
		String cPath = config.getTrimmedValue("ContextPath", DEF_CONTEXT_PATH);
		// A leading slash is added if missing; for example "rule" becomes "/rule".
		mContextPath = cPath.startsWith("/")? cPath : "/"+cPath;
		
		// The default is 10485760 bytes (10 MiB); zero or negative values are rejected.
		long maxContentLength = config.getValue("MaxContentLength",10485760L);
		if(maxContentLength <= 0)
		{
			throw new ConfigurationException("invalid "+config.getParameter("MaxContentLength")+": "+maxContentLength);
		}
		mHttpHandler = new RuleServiceHandler(maxContentLength,config.getValue(CFG_NO_RESPONSE_DATE, false));
		
		// The default "rule" is relative to the working directory; the directory is created here
		// if it is missing.
		mBaseDir = new File(config.getTrimmedValue("RuleDir", DEF_BASE_DIR));
		try{
			SysTool.ensureDirectory(mBaseDir);
		}catch(FileManagementException aEx)
		{
			throw new ConfigurationException(aEx.getMessage());
		}
	}
	
	// -------------------- startup & termination --------------------
	public void start() throws RuleServiceException
	{
		/*
		 * Now it is time to activate the service
		 */
		try {
			mHttpServer.start(mContextPath, SERVICE_NAME, mHttpHandler);
			LOG.log(LogCode.RSW_1020, mHttpServer.getPort(),mContextPath );
		}
		catch(DuplicateContextPathException aEx)
		{
			LOG.log(LogCode.RSW_1021,mHttpServer.getPort(), aEx.getMessage());
			// The message names the service that already holds this path on the port.
			throw new RuleServiceException("invalid context path: '"+mContextPath+"' is already in use on port "+mHttpServer.getPort()+" by "+aEx.getDuplicateName());			
		}
		catch(Exception aEx)
		{
			LOG.log(LogCode.RSW_1021,mHttpServer.getPort(),aEx.getMessage());
			// Any other failure passes on its full stack trace as the message.
			throw new RuleServiceException(SysTool.getStackTrace(aEx));
		}
	}
	private void terminate()
	{
		// de-register the handler at the HTTP server
		try
		{
			mHttpServer.stop(mContextPath);
			// The pooled server is dropped only when it reports that it is no longer running after
			// this context is stopped.
			if(!mHttpServer.isRunning())
			{
				RssHttpServerPool.remove(mHttpServer.getName());
			}
		}
		catch(Exception aEx)
		{
			// Failures are only logged, so shutdown can still go on to stop the rule pool.
			LOG.log(LogCode.RSW_1025,SERVICE_NAME, SysTool.getStackTrace(aEx));
		}
	}

	// -------------------- nested classes --------------------
	private static class RuleServiceHandler extends AbstractHandler
	{
		// ---------- instance elements ----------
		private final Marshaller mMarshaller;
		/**
		 * Both are shared by all requests; handle is synchronized, so only one request uses them
		 * at a time.
		 */
		private final Unmarshaller mUnmarshaller;
		private final HttpReader mHttpReader = new HttpReader(); //HTTP input reader
		private final long mMaxContentLength; // max allowed content length 
		/**
		 * When true, the response tag gets a null date instead of the formatted request time.
		 */
		private final boolean mNoResponseDate;
		
		// ---------- construction ----------
		private RuleServiceHandler(long aMaxContentLength,boolean aNoResponseDate) throws ConfigurationException
		{
			mMaxContentLength = aMaxContentLength;
			mNoResponseDate = aNoResponseDate;
			// First create the JAXB marshaller and unmarshaller
			try{
				mMarshaller = JAXBContext.newInstance(ResponseRuleManagementTag.class).createMarshaller();
				// Output is encoded as UTF-8, which matches the content type set in
				// generateResponse.
				mMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				mMarshaller.setProperty(Marshaller.JAXB_ENCODING, DEF_CHARSET);
				
				mUnmarshaller = JAXBContext.newInstance(RuleManagementTag.class).createUnmarshaller();
			}
			catch(JAXBException aEx)
			{
				throw new ConfigurationException(SysTool.getStackTrace(aEx));
			}
		}
		// ---------- instance methods ----------
		@Override
		public synchronized void handle(String aTarget, Request aBaseRequest, HttpServletRequest aRequest,
				HttpServletResponse aResponse) throws IOException, ServletException
		{
			if(LOG.isDebugEnabled())
			{
				LOG.log(LogCode.DBG_DEBUG,"["+SERVICE_NAME+"] received "+aBaseRequest.getMethod() + " request");
				if(LOG.isTraceEnabled())
				{
					LOG.log(LogCode.DBG_TRACE,"["+SERVICE_NAME+"] request = "+aBaseRequest);					
				}
			}
			// get an unique file name that does not exist
			RulePool rulePool = RulePool.getInstance();
			// Archives go into the rule pool's base directory.
			File archBaseDir = rulePool.getBaseDir();
			Date currentDate = new Date();
			// The pattern gives rule_YYYYMMDD_HHMMSS.zip from the request time.
			File f = SysTool.getNextFreeFile(new File(archBaseDir,String.format("rule_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS.zip", currentDate)),false);
			String archiveName = f.getName();
			// Removes the 5-character "rule_" prefix and the 4-character ".zip" suffix, so
			// rule_X.zip gives "X" and the entries become request_X.xml and response_X.xml.
			String fileIndex = archiveName.substring(5,archiveName.length()-4);

			// Stays 0 unless the body parses; 0 is then the id passed to the history update.
			int newRuleId= 0;
			// Stays null when no response was produced, and then no response entry is written.
			byte [] responseBytes = null;
			// Opened before any check, so every call, even one that returns early, leaves an
			// archive and a history update from the finally block.
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
			try{
				// Returning here still runs the finally block, which closes the zip and updates
				// the history.
				if(aBaseRequest.isHandled())
				{
					return;
				}

				// check that it is a POST request
				String method = aBaseRequest.getMethod();

				// Any method other than POST gets 405.
				if(!HttpMethod.POST.is(method))
				{
					LOG.log(LogCode.RSW_1022, SERVICE_NAME, method);

					responseBytes = generateResponse(aResponse,HttpServletResponse.SC_METHOD_NOT_ALLOWED, currentDate,ResponseRuleManagementTag.Status.FAILURE,
							new MessageTag(MessageTag.Type.FATAL,"invalid request method '"+method+"' (POST expected)"));
					aBaseRequest.setHandled(true);
					return;
				}
				// check that the correct char set is used
				String charSet = aRequest.getCharacterEncoding();
				// Case-sensitive; a request with no charset (null) or with "utf-8" in lowercase is
				// rejected with 500.
				if(!DEF_CHARSET.equals(charSet))
				{
					LOG.log(LogCode.RSW_1023,"RuleService", charSet);
					
					responseBytes = generateResponse(aResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,currentDate, ResponseRuleManagementTag.Status.FAILURE,
							new MessageTag(MessageTag.Type.FATAL, "invalid charset '"+charSet+"' (UTF-8 expected)"));
					aBaseRequest.setHandled(true);
					return;
				}
				// check the requested content length; a chunked body reports none (-1), so it is read up
				// to one byte past the limit and its length is checked as if it had been reported
				int contentLength = aRequest.getContentLength();
				byte [] chunkedBytes = null;
				if(contentLength < 0)
				{
					LengthInputStream limitedIn = new LengthInputStream(aRequest.getInputStream());
					// The limit is one byte over the maximum, capped so the int cannot overflow:
					// the default 10485760 gives 10485761, and a very large maximum gives
					// Integer.MAX_VALUE. An oversized chunked body therefore reads max+1 bytes and
					// fails the next check.
					limitedIn.setLength((int)Math.min(mMaxContentLength, Integer.MAX_VALUE - 1) + 1);
					chunkedBytes = mHttpReader.readAll(limitedIn);
					contentLength = chunkedBytes.length;
				}
				if(contentLength > this.mMaxContentLength)
				{
					// Skips the rest of a body that reported its length, so it is not read.
					aRequest.getInputStream().skip(contentLength);
					LOG.log(LogCode.RSW_1026,SERVICE_NAME, contentLength,mMaxContentLength);
					responseBytes = generateResponse(aResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,currentDate, ResponseRuleManagementTag.Status.FAILURE,
							new MessageTag(MessageTag.Type.FATAL, String.format("transferred message is too large (max. %s Bytes)",mMaxContentLength)));
					aBaseRequest.setHandled(true);
				}
				else if(contentLength == 0)
				{
					// An empty chunked body also ends up here, because its length is 0.
					LOG.log(LogCode.RSW_1027,SERVICE_NAME);
					responseBytes = generateResponse(aResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,currentDate, ResponseRuleManagementTag.Status.FAILURE,
							new MessageTag(MessageTag.Type.FATAL, "invalid content lenght '0'"));
					aBaseRequest.setHandled(true);
				}
				else // expecting correct xml format of the request
				{
					try
					{
						ServletInputStream in = aRequest.getInputStream();
						// read the whole inputstream in one request as UTF-8 encoded text
						byte [] bytes = chunkedBytes != null ? chunkedBytes : mHttpReader.readAll(in);
						InputStream bin = new ByteArrayInputStream(bytes);
						XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
						// no DTDs or external entities in uploaded rule XML
						xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
						xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
						// The bytes are always decoded as UTF-8, matching the charset check above.
						XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(bin,DEF_CHARSET); 
						
						RuleManagementTag reqTag = mUnmarshaller.unmarshal( xmlStreamReader, RuleManagementTag.class).getValue();
						// Read before conversion, so the history records the id even when the rule
						// sets are invalid.
						newRuleId = reqTag.getArchiveId();
						// Only a body that parsed is archived; unparsable bodies leave a zip with
						// no request entry.
						writeToZip(bytes,"request_"+fileIndex+XML_EXT,zip);
						
						try{
							List<RuleSet> ruleSets = RuleConverter.convert(reqTag);
							// An empty result is treated like an invalid rule set: HTTP 200 with
							// FAILURE.
							if(ruleSets.size() == 0)
							{
								throw new InvalidRuleSetException("missing RuleSets");
							}
							
							List<String> added = new ArrayList<String>();
							List<String> ignored = new ArrayList<String>();
							
							for(RuleSet ruleSet : ruleSets)
							{
								try{
									// A rule set that already exists does not fail the request; it
									// is listed as ignored.
									rulePool.add(ruleSet);
									added.add("["+ruleSet.getRuleSetTag().getAsString()+"]");
								}
								catch(RuleSetAlreadyExistsException aEx)
								{
									ignored.add("["+ruleSet.getRuleSetTag().getAsString()+"]");
								}
								// persist the rule pool after each rule set
								rulePool.saveRuleXml();
							}
							// A null entry is skipped by generateResponse; for example, added
							// ["[A]","[B]"] gives INFO "Added 2 RuleSet(s): [[A], [B]]".
							MessageTag info = (added.size()== 0 ? null : new MessageTag(MessageTag.Type.INFO, "Added "+added.size()+" RuleSet(s): "+added.toString()));
							MessageTag warn = (ignored.size()== 0 ? null : new MessageTag(MessageTag.Type.WARNING, "Ignored "+ignored.size()+" RuleSet(s): "+ignored.toString()));
							// On success the response carries the archive id from the request.
							responseBytes = generateResponse(aResponse,HttpServletResponse.SC_OK,reqTag.getArchiveId(), currentDate, ResponseRuleManagementTag.Status.SUCCESS,info,warn);	
							aBaseRequest.setHandled(true);
						}
						catch(InvalidRuleSetException aEx)
						{
							LOG.log(LogCode.RSW_1024,SERVICE_NAME, aEx.getMessage());
							// Invalid rule sets still get HTTP 200; only the XML status FAILURE
							// and the ERROR message show the failure.
							responseBytes = generateResponse(aResponse,HttpServletResponse.SC_OK,reqTag.getArchiveId(), currentDate, ResponseRuleManagementTag.Status.FAILURE,
									new MessageTag(MessageTag.Type.ERROR, aEx.getMessage()));		
							aBaseRequest.setHandled(true);
						}		
					}
					catch(JAXBException | XMLStreamException | FactoryConfigurationError aEx)
					{
						// Parse failures get 500 with the error text, and no archive id is
						// recorded.
						String errMsg = SysTool.getMessage(aEx);
						LOG.log(LogCode.RSW_1028, SERVICE_NAME, aBaseRequest.getRemoteAddr(),errMsg);
						responseBytes = generateResponse(aResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,currentDate, ResponseRuleManagementTag.Status.FAILURE,
							new MessageTag(MessageTag.Type.FATAL, errMsg));
						aBaseRequest.setHandled(true);
					}
				}
			}catch(JAXBException aEx)
			{
				//This should never happen but just in case!
				String errMsg = "error generating response: "+SysTool.getMessage(aEx);
				LOG.log(LogCode.RSW_1028,SERVICE_NAME, aBaseRequest.getRemoteAddr(),errMsg);
				// Reached when marshalling a response fails; a plain error page is sent instead of
				// XML.
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,errMsg);
				aBaseRequest.setHandled(true);
				return;
			} // finally update the archive_history_tag
			finally{
				try{
					// Null when marshalling failed or the request was already handled, so there is
					// nothing to archive.
					if(responseBytes != null)
					{
						writeToZip(responseBytes,"response_"+fileIndex+XML_EXT, zip);
					}
				}
				finally{
					// The zip is closed in an inner finally, so the history is still updated if
					// writing the response entry throws.
					zip.close();
					// Records newRuleId (0 unless parsed), the client address and the archive
					// name.
					rulePool.updateAndSaveRuleHistoryXmlTag(newRuleId, aBaseRequest.getRemoteAddr(), f.getName());
				}
			}
			
		}

		private byte[] generateResponse(HttpServletResponse aResponse, int aHttpCode, Date aDate,
				ResponseRuleManagementTag.Status aStatus , MessageTag... aMessages) throws JAXBException, IOException
		{
			// Used before an archive id is known; the response tag then gets a null id.
			return generateResponse(aResponse, aHttpCode, null, aDate, aStatus, aMessages);
		}
		
		private byte[]  generateResponse(HttpServletResponse aResponse, int aHttpCode, Integer aNewRuleId, Date aDate,
				ResponseRuleManagementTag.Status aStatus , MessageTag... aMessages) throws JAXBException, IOException
		{
			aResponse.setStatus(aHttpCode);
			aResponse.setContentType("text/xml;charset=UTF-8");
			
			ResponseRuleManagementTag respTag = new ResponseRuleManagementTag(
					aNewRuleId,
					mNoResponseDate ? null : DateUtils.formatDateTime(aDate),CURRENT_RESPONSE_VERSION,aStatus
				);
	
			// The varargs array may hold nulls (see info and warn in handle); those are skipped.
			if(aMessages.length !=0)
			{
				for(MessageTag msgTag : aMessages)
				{
					if(msgTag != null)
					{
						respTag.getMessageList().add(msgTag);
					}
				}
			}
			/*
			 * Since we have to write the content-length in the string
			 * marshall to stream and read from the stream
			 */
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			mMarshaller.marshal(respTag, stream);
			// The byte count of the marshalled XML is the exact Content-Length.
			aResponse.setContentLength(stream.size());
			byte[] bytes = stream.toByteArray();
			aResponse.getOutputStream().write(bytes);
			// The same bytes that were sent are returned, so handle archives exactly what the
			// client received.
			return bytes;
		}
		/**
		 * Writes one complete entry per call; closeEntry must run before the next putNextEntry.
		 */
		private void writeToZip(byte[] aData, String aName, ZipOutputStream aZip) throws IOException
		{
			ZipEntry entry = new ZipEntry(aName);
			aZip.putNextEntry(entry);
			aZip.write(aData);
			aZip.closeEntry();
		}
	}
}
