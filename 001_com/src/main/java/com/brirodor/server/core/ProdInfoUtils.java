package com.brirodor.server.core;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.brirodor.server.configuration.ServerKey;
import com.brirodor.server.cuc.runtime.CucRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.mail.Message;

import net.jpountz.lz4.LZ4Compressor;

import org.apache.derby.tools.sysinfo;
import org.apache.log4j.Layout;
import org.apache.log4j.config.PropertyGetter;
import org.eclipse.jetty.server.Server;
import org.joda.time.DateTime;

/**
 * Class with methods for providing product version information.
 * 
 */
public class ProdInfoUtils {
	/** does this application support showing the environment */
	private static boolean mShowEnvnmt = false;
	
	/**
	 * Set mShowEnvnmt to <code>true</code> to enable environment section in Prodinfo output.
	 * 
	 * @param show <code>true</code> to enable evnironmnet section
	 */
	public static void setShowEnvironment(boolean show) {
		mShowEnvnmt = show;
	}
	
	/**
	 * Return the prodinfo message
	 * 
	 * @param full <code>true</code> to include library and startup information
	 * @return The prodinfo text.
	 */
	public static String getProdinfo( boolean full ) {
		final String version = getServerVersion();
		final String year;
		{
			final String timestamp = getServerBuildTimestamp( version );
			// warning: if no timestamp could be read (which should not occur in real systems) taking the current year
			year = ( timestamp == null ? new FormatedDate().toString().substring( 0, 4 ) : timestamp.substring( 0, 4 ) );
		}
		final String apiVersion = getApiVersion();
		
		String libVersion = "";
		String libBuilt = "";
		String libAnalysed = "";
		String customerName = "";
		String customerProject = "";
		String objectCode1 = "";
		String objectCode2 = "";
		String objectCode3 = "";
		String objectCode4 = "";
		String objectCode5 = "";
		
		final String envnmt = getProperties( mShowEnvnmt, "  " );
		String prodinfoFull = "";
		String prodinfo2 = "";
		String prodinfo3 = "";

		// if the full product info is queried add library information
		if( full ) {
			libVersion = CucRuntime.getLibraryAbout();
		}				
		
		// indent the library information
		if( libVersion.equals("") ) {
			libVersion = "    Calculation Units: see vendor information" + "\n";
		} 
		else {
			libVersion = "    " + libVersion.replace( "\n", "\n    " );
		}
		objectCode1 += getExtension("fdi");
		objectCode1 += getExtension("halifax");
		objectCode1 += getExtension("fos");
		objectCode1 += getExtension("ing");
		objectCode1 += getExtension("equens");
		
		// log4j
		{
			// looking for version nr...
			String version2 = getImplementationVersion( Layout.class );
			if( version2 == null ) {
				// ... otherwise look into manifest
				try {
					InputStream inputStream = getManifestUrl( PropertyGetter.class ).openStream();
					try {
						Manifest manifest = new Manifest( inputStream );
						Attributes attr = manifest.getAttributes( "org.apache.log4j" );
						if( attr != null ) {
							version2 = attr.getValue( "Implementation-Version" );
						}
					}
					finally {
						inputStream.close();
					}
				}
				catch( IOException e ) {
					// ignore, the message below will be sufficient to override this
				}
			}
			prodinfoFull += "    Log engine powered by Apache Log4j-" + (version2 != null ? version2 : "1.2.17 (assumed)") + " - http://logging.apache.org/log4j/1.2/" + "\n";
		}
		// derby
		{
			String version2 = sysinfo.getVersionString();
			prodinfoFull += "    Database engine powered by Apache Derby-" + (version2 != null ? version2 : "10.11.1.1 (assumed)") + " - http://db.apache.org/derby/" + "\n";
		}
		// jetty
		{
			String version2 = Server.getVersion();
			if( version2 != null ) {
				// remove additional strings in string for Jetty
				version2 = version2.replaceAll( "\\.v.*", "" );
			}
			prodinfoFull += "    WEB engine powered by Eclipse Jetty-" + (version2 != null ? version2 : "9.2.13 (assumed)") + " - http://www.eclipse.org/jetty/" + "\n";
		}
		// JavaMail
		{
			String version2 = getImplementationVersion( Message.class );
			prodinfoFull += "    Mail engine powered by Oracle JavaMail-" + (version2 != null ? version2 : "1.5.3 (assumed)") + " - https://java.net/projects/javamail/" + "\n";
		}
		// JMS
		{
			prodinfoFull += "    Java Message Service API powered by Oracle JMS-1.1 - http://www.oracle.com/" + "\n";
		}
		// joda
		{
			String version2 = getImplementationVersion( DateTime.class );
			prodinfoFull += "    Time and Date library powered by JodaTime-" + (version2 != null ? version2 : "2.8.2 (assumed)") + " - http://joda.org/joda-time/" + "\n";
		}
		// LZ4Compressor
		{
			// looking for version nr...
			String version2 = getImplementationVersion( LZ4Compressor.class );
			if( version2 == null ) {
				// ... otherwise look into manifest
				try {
					InputStream inputStream = getManifestUrl( LZ4Compressor.class ).openStream();
					try {
						Manifest manifest = new Manifest( inputStream );
						Attributes attr = manifest.getMainAttributes();
						version2 = attr.getValue( "Bundle-Version" );
					}
					finally {
						inputStream.close();
					}
				}
				catch( IOException e ) {
					// ignore, the message below will be sufficient to override this
				}
			}
			prodinfoFull += "    LZ4 data compression powered by lz4-java-" + (version2 != null ? version2 : "1.3.0 (assumed)") + " - https://github.com/jpountz/lz4-java/" + "\n";
		}
		// jQWidgets
		{
			String version2 = "3.8.2";
			prodinfoFull += "    jQuery & HTML5 UI framework powered by jQWidgets-" + version2 + " - http://jqwidgets.com/" + "\n";
		}
		if( SysTool.trim2Null(envnmt) == null ) {
			// nothing to do
		} else {
			prodinfo2 = envnmt;
		}
		// startup information
		if( full ) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader( new InputStreamReader( ResourceManager.getInputStream( "config/", "Startup.txt" ), "ISO-8859-1" ) );
				String line = null;
				while( (line = reader.readLine()) != null ) {
					prodinfo3 += line + "\n";
				}
				if( prodinfo3.length() > 0 ) {
					// add one additional linefeed -> nicer looking
					prodinfo3 = "\n" + prodinfo3;
				}
			}
			catch( IOException e ) {
				// is not handled as an error, this method is also called if the configuration files are broken
			}
			finally {
				if( reader != null ) {
					try {
						reader.close();
					}
					catch( IOException e ) {
						// silent catch of exception
					}
				}
			}
		}

		final StringBuilder prodinfo = new StringBuilder();
		// header: product name, copyright and versions
		prodinfo.append(ServerKey.getProductName()).append(full?"":" Scheduler").append("\n");
		prodinfo.append("  (c) ").append( "2002-" + year ).append( " " ).append(ServerKey.getCopyright()).append( "\n" );
			prodinfo.append("  Version: ").append(version).append( "\n" );
			prodinfo.append("    RSS-API Version: ").append(apiVersion).append( "\n" );
			prodinfo.append(libVersion).append( "\n" );
		
		// extension versions
		prodinfo.append(objectCode1);
		
		// infos about other software from other legal entities
		prodinfo.append("  Third party").append("\n");
		prodinfo.append( prodinfoFull );

		prodinfo.append(prodinfo2);

		prodinfo.append(prodinfo3);
		
		return prodinfo.toString();
	}
		
	/**
	 * Get the version line of a product extension.
	 * 
	 * @param product name of the product extension
	 * @return the version line, or an empty string if the extension is not available
	 */
	private static String getExtension(final String product){
		String msg = "";
		String version2 = "";
		try {
			version2 = getImplementationVersion("com.brirodor.server.customer."+product+".Version");
			if(version2!=null){
				msg = "    "+product+" extension version: "+version2 + "\n";
			}
		} catch (NoClassDefFoundError e) {
			// silently catch NoClassDefFoundError
		} catch (ClassNotFoundException e) {
			// silently catch ClassNotFoundException
		}
		return msg;
	}
	
	/**
	 * Return the version of the server solution.
	 * in debug mode return the current timestamp
	 * 
	 * @return The version id
	 */
	public static String getServerVersion() {
		try {
			String version = getImplementationVersion("com.brirodor.server.Version");
			return version == null ? "debug mode (" + new FormatedDateTime() + ")" : version;
		}
		catch( ClassNotFoundException e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Return the version of the server API.
	 * in debug mode return the current timestamp
	 * 
	 * @return The version id
	 */
	public static String getApiVersion() {
		try {
			String version = getImplementationVersion("com.brirodor.server.api.Version");
			return version == null ? "debug mode (" + new FormatedDateTime() + ")" : version;
		}
		catch( ClassNotFoundException e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Return the implementation version specified in the manifest for the class name given.
	 * This method is used for classes which are created from the server solution.
	 * 
	 * @param className the fully qualified class name
	 * @return the implementation version, or <code>null</code> if none is specified
	 * @throws ClassNotFoundException if the class cannot be found
	 */
	private static String getImplementationVersion( String className ) throws ClassNotFoundException {
		return getImplementationVersion( Class.forName( className ) );
	}
	
	/**
	 * Return the implementation version specified in the manifest for the class given.
	 * 
	 * @param clazz the class, e.g. <code>XMLEncoder.class</code>
	 * @return the implementation version, or <code>null</code> if the class has no package or no version
	 */
	private static String getImplementationVersion( Class<?> clazz ) {
		Package aPackage = clazz.getPackage();
		if( aPackage == null ) {
			return null;
		}
		return aPackage.getImplementationVersion();
	}

	/**
	 * Return the URL of the manifest for the given class.
	 * This method is used for classes which do not provide
	 * the implementation version via their package.
	 * 
	 * @param clazz the class
	 * @return the manifest URL
	 * @throws MalformedURLException if the URL cannot be built
	 */
	private static URL getManifestUrl( Class<?> clazz ) throws MalformedURLException {
		 String fileName = "/" + clazz.getName().replace(".","/") + ".class";
		 String urlPath = clazz.getResource( fileName ).getPath();
		 String manifestPath = "jar:" + urlPath.replace( fileName, "/META-INF/MANIFEST.MF" );
		 return new URL( manifestPath );
	}

	/**
	 * If the version contains the build time in parentheses, it is extracted and returned. 
	 * 
	 * @param version the version string
	 * @return the timestamp read, or <code>null</code> if the timestamp could not be read
	 */
	private static String getServerBuildTimestamp( String version ) {
		String timestamp = null;
		int start = version.indexOf( "(" ) + 1;
		int end = version.indexOf( ")" );
		if( start > 0 && end > 0 && start < end ) {
			timestamp = version.substring( start, end );
		}
		return timestamp;
	}
	
	/**
	 * Print some system properties on a linebreak-separated string.
	 * 
	 * @param deepInformation information about system with some deeper informations.
	 * @param linePrefix (optional) prefix to every line to be returned
	 * @return the system properties text
	 */
	private static String getProperties( boolean deepInformation, String linePrefix ) {
		final StringBuilder prodinfo = new StringBuilder();

		// the most important information arel written on the first lines

		final Runtime r = Runtime.getRuntime();
		
		prodinfo.append( linePrefix ).append( String.format(
				"%s (build %s, %s)", 
				System.getProperty("java.vm.name"),
				System.getProperty("java.vm.version"),
				System.getProperty("java.vm.info"))
		).append( "\n" );
		prodinfo.append( linePrefix ).append( String.format(
				"  %s (%s)", 
				System.getProperty("java.vendor"), System.getProperty("java.version")
		) ).append( "\n" );
		prodinfo.append( linePrefix ).append( String.format(
				"  available processors = %s", r.availableProcessors()
		) ).append( "\n" );
		
		prodinfo.append( linePrefix ).append( String.format(
				"  max. memory = %,.2f MB",
				r.maxMemory() / 1024.0 / 1024.0
		) ).append( "\n" );

		// on non-Windows systems print also the LANG (if any) causing this locale 
		String localeInfo = Locale.getDefault() + (SysTool.isSystemWindows() ? "" : String.format(" (LANG = %s)", System.getenv("LANG") ) );
		prodinfo.append( linePrefix ).append( String.format(
				"  default charset = %s, locale = %s, timezone = %s",
				Charset.defaultCharset(),
				localeInfo,
				TimeZone.getDefault().getID()
		) ).append( "\n" );

		// some more uncritical properties in the case a more detailed description is set
		
		if( deepInformation ) {
			// the standard formatting length
			final int LENGTH = 120;
			final int width = LENGTH - linePrefix.length();
			final String indent = linePrefix + "                ";
			// Java Home
			prodinfo.append( linePrefix ).append( String.format(
				"  java home:    %s",
				justifyPath( System.getProperty("java.home"), indent, width )
			) ).append( "\n" );
			// working directory
			prodinfo.append( linePrefix ).append( String.format(
				"  working dir:  %s",
				justifyPath( System.getProperty("user.dir"), indent, width )
			) ).append( "\n" );
			// libraries
			prodinfo.append( linePrefix ).append( String.format(
				"  library path: %s",
				justifyPath( System.getProperty("java.library.path"), indent, width )
			) ).append( "\n" );
			// classpath
			prodinfo.append( linePrefix ).append( String.format(
				"  classpath:    %s",
				justifyPath( System.getProperty("java.class.path"), indent, width )
			) ).append( "\n" );
		}
		
		// append host name (if available)
		try {
			java.net.InetAddress localHost = InetAddress.getLocalHost();
			prodinfo.append( linePrefix ).append( String.format(
					"Host: %s", localHost.getCanonicalHostName()
			) ).append( "\n" );
		} catch( UnknownHostException e ) {
			// use standard stack trace print out 
			e.printStackTrace();
		}
		// append OS at the end for better visibility
		prodinfo.append( linePrefix ).append( String.format(
			"  %s (version %s, architecture %s)",
			System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")
		) ).append( "\n" );

		return prodinfo.toString();
	}

	/**
	 * Makes from a path a multiline path with no line wider than the length given.
	 * 
	 * @param path the path
	 * @param linePrefix (optional) string to be applied to every line of the justification but the first one 
	 * @param length length of the lines
	 * @return path as separated list 
	 */
	private static String justifyPath( String path, String linePrefix, int length ) {
		final StringBuilder resultPath = new StringBuilder();

		while( path != null && path.length() > 0 ) {
			// NOTE: we need path.length() here as the path is build inplace
			int curLen = path.length();
			resultPath.append( path.substring( 0, Math.min(curLen, length) ) );
			// line busy - build a new line
			if( curLen > length ) {
				path = path.substring( length );
				resultPath.append( "\n" ).append( linePrefix );
			}
			else {
				// break loop
				path = null;
			}
		}
		return resultPath.toString();
	}

	/**
	 * No instances (utility class)
	 */
	private ProdInfoUtils() {
		// nothing to be done here
	}
}
