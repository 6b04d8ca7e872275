/*
 * Finds the jar or class directory a class was loaded from and reports when its class file was
 * last modified. getClassname turns the class name into a resource path, getJarPath strips that
 * path off the URL the system class loader gives for it, getResourceFromJar appends a resource
 * name to that base, and getBuildTimestamp reads the class entry's time inside the jar, falling
 * back to the class file's modification time. Every public method catches any Throwable and
 * returns null when nothing is found.
 */
package com.elsatra;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * 获得指定类所在的Jar文件的路径和编译时间。
 *
 */
public final class JarTool {
    
    /**
     * @param clazz 输入的类
     * @return 类文件的资源名
     */
    private static String getClassname( Class<?> clazz ) {
        final String cn = clazz.getName( );
        final StringBuilder buff = new StringBuilder( );
        // For example com.elsatra.JarTool becomes "com/elsatra/JarTool.class", the name used both
        // to look up the URL and to match jar entry names.
        buff.append( cn.replace( '.', '/' ) ).append(".class");
        return buff.toString( );
    }

    /**
     * @param compileTime 编译时间
     * @return 编译时间
     */
    private static String getTimestamp( Date compileTime ) {
        String timestamp = null;
        if( compileTime != null ){
            // A new formatter is made per call, so no SimpleDateFormat instance is shared between
            // threads; the pattern keeps only minute precision in the default time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
            timestamp = sdf.format( compileTime );
        }
        return timestamp;
    }
    
    /**
     * 获得指定类的Jar包路径。
     * @param clazz 输入的类
     * @return 包含类的Jar包路径
     */
    public static URL getJarPath( Class<?> clazz ) {
        URL jarpath = null;
        try {
            final String cn = getClassname( clazz );
            // Only the system class loader is asked, so a class it cannot see yields null here and
            // null from every public method.
            final URL clsurl = ClassLoader.getSystemResource( cn );
            if( clsurl != null ){
                final String clspath = clsurl.toString( );
                // Cuts the class path off the end, e.g.
                // "jar:file:/a/lib.jar!/com/elsatra/JarTool.class" becomes "jar:file:/a/lib.jar!/"
                // and "file:/a/classes/com/elsatra/JarTool.class" becomes "file:/a/classes/".
                final String jarfile = clspath.substring( 0, clspath.length( ) - cn.length( ) );
                jarpath = new URL( jarfile );
            }
        }
        catch (Throwable e) {}
        return jarpath;
    }

    /**
     * 从指定的Jar包路径获得其内的资源文件的路径。
     * @param clazz 输入的类
     * @param resource 资源名
     * @return 指定的类所在Jar包内的资源路径
     */
    public static URL getResourceFromJar( Class<?> clazz, String resource ) {
        URL resurl = null;
        try {
            final URL jarpath = getJarPath( clazz );
            if( jarpath != null ){
                // Plain concatenation onto a base ending in "/", so the resource name is given
                // without a leading slash, e.g. "com/elsatra/JarTool.class".
                resurl = new URL( jarpath.toString( ) + resource );
            }
        }
        catch (Throwable e) {}
        return resurl;
    }

    /**
     * 获得包含指定类的Jar包的编译时间。
     * @param clazz 输入的类
     * @return 例如"2015-01-01 12:13"
     */
    public static String getBuildTimestamp( Class<?> clazz ) {
        Date compileTime = null;
        try {
            final URL jarpath = getJarPath( clazz );
            if( jarpath != null ){
                final String cn = getClassname( clazz );
                ZipEntry clsentry = null;
                try {
                    // Check the last modified date of the class inside the jar file.
                    final JarURLConnection jarconn = (JarURLConnection)jarpath.openConnection( );
                    if( jarconn != null ){
                        final JarFile jarfile = jarconn.getJarFile( );
                        if( jarfile != null ){
                            final Enumeration<?> entries = jarfile.entries( );
                            while( entries != null && entries.hasMoreElements( ) ){
                                final ZipEntry zipEntry = (ZipEntry)entries.nextElement( );
                                if( zipEntry.getName( ).equals( cn ) ){
                                    try {
                                        clsentry = zipEntry;
                                        compileTime = new Date( clsentry.getTime( ) );
                                    }
                                    catch (Throwable e) {}
                                }
                            }
                        }
                    }
                }
                catch (Throwable e) {}
                // In the fallback, new File(URI) accepts only a file: URI; any other scheme throws
                // and the outer catch leaves the result null.
                if( compileTime == null ){
                    // Fall back to the last modified date of the class file itself.
                    final URL clsurl = getResourceFromJar( clazz, cn );
                    if( clsurl != null ){
                        final URI uri = new URI( clsurl.toString( ) );
                        final File file = new File( uri );
                        compileTime = new Date( file.lastModified( ) );
                    }
                }
            }
        }
        catch (Throwable e) {}
        // Converts to text only when some time was found, otherwise null.
        return( compileTime != null ) ? getTimestamp( compileTime ) : null;
    }
    
}
