package com.elsatra.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Liest Ressourcen vom Classpath des gesamten Systems und setzt diese zu einer Liste oder Map zusammen.
 */
public class ResourceManager {
    /**
     * Liest den Inputstrem aus einer Ressource mit gegebenen Pre- und Postfix zurück.
     * @param prefix Prefix der gewünschten Ressource
     * @param name der gewünschte Ressource
     * @return den Inputstrem aus einer Ressource mit gegebenen Pre- und Postfix
     */
    public static InputStream getInputStream( String prefix, String name )
    {
        final String normalizedPath = '/' + prefix + name;
        return ResourceManager.class.getResourceAsStream( normalizedPath );
    }

    /**
     * Durchsucht das Classpath-System nach Klassen und fügt diese dann zur Liste hinzu.
     * @param packageName Packagename der gesuchten Klassen, mit "." abgeschlossen.
     * @return Liste der voll qualifizierten Klassennamen.
     */
    public static List<String> getFullClassNames( String packageName )
    {
        assert packageName.endsWith(".");

        final String path = packageName.replace( '.', '/' );
        List<URL> fullClassNameURLs = getResources( path, true, ".class", false );

        List<String> fullClassNames = new ArrayList<>( fullClassNameURLs.size() );
        for ( URL fullClassNameURL : fullClassNameURLs )
        {
            String url = fullClassNameURL.getPath();
            url = url.substring( url.indexOf( path ) );         //Pfad ab dem Package, z.B.: pkg/Klasse.class
            url = url.substring( 0, url.length() - 6 );                 //ohne Endung ".class", z.B.: pkg/Klasse
            url = url.replaceAll( "/", "." );                               //Klassenname, z.B.: pkg.Klasse
            fullClassNames.add( url );
        }
        return fullClassNames;
    }

    /**
     * Liest alle Klassennamen der Ressource zurück.
     * @param packageName Packegename der gewinschten Ressource
     * @return alle Klassennamen der Ressource
     */
    public static Map<String, String> getClassNamesMap( String packageName )
    {
        List<String> fullClassNames = getFullClassNames( packageName );
        Map<String, String> classNamesMap = new HashMap<>( fullClassNames.size(), 1f );
        for ( String fullClassName : fullClassNames )
        {
            String name = fullClassName.substring( fullClassName.lastIndexOf( "." ) + 1 );
            classNamesMap.put( name, fullClassName );
        }
        return classNamesMap;
    }


    public static List<URL> getResources( String dir, String postfix )
    {
        return getResources( dir, true, postfix, false );
    }

    public static URL getResource( String dir, String postfix )
    {
        // Dir muss leer sein oder mit "/" enden
        assert dir.length() == 0 || dir.endsWith( "/" );

        List<URL> urls = getResources( dir, false, postfix, true );
        return urls.size() >= 1 ? urls.get( 0 ) : null;
    }

    /**
     * Durchsucht alle Verzeichnise, die in java.class.path der virtuellen Maschine erreichen sind
     * @param dir Verzeichnis, in dem gesucht wird. Immer mit dem Zeichen / abgeschlossen.
     * @param recursive true, wenn auch in Unterverzeichnis gesucht werden soll
     * @param postfix Zeichenschlagenfolge, die bei den Dateinamen am Ende auftritt.
     * @param oneElementCondition true, wenn nur ein Element gefunden werden soll.
     * @return Liste aller Ressourcen als URLs.
     */
    private static List<URL> getResources( String dir, boolean recursive, String postfix, boolean oneElementCondition )
    {
        // Dateiname mit regulären Ausdrücken
        String pattern = dir.replace( "/", "\\/" ) + (recursive ? ".*" : "")
            + postfix.replace(".","\\.").replace("$","\\$").replace("[","\\[") + "$";

        final Pattern regExp = Pattern.compile( pattern );
        // Liste aller Resourcen, z.B. Klassen oder Dateinamen
        final List<URL> resources = new LinkedList<>();
        // Pfade, die bereits durchsucht wurden
        final Set<File> searchedPaths = new HashSet<>();

        try
        {
            // Alle Dateinamen durchsuchen, die in java.class.path der virtuellen Maschine erreichen sind
            for ( String pathElement : System.getProperty( "java.class.path", "" )
                .split( System.getProperty( "path.separator" ) ) )
            {
                final File file = new File( pathElement );
                if ( file.canRead() )
                {
                    if ( file.isDirectory() ) // Im Verzeichnis nach Klassen suchen
                    {
                        File dirHandle = new File( file, dir );
                        if ( dirHandle.isDirectory() && !searchedPaths.contains( dirHandle ) )
                        {
                            searchedPaths.add( dirHandle );
                            scanDirectory( resources, searchedPaths, dirHandle, regExp, postfix, recursive, oneElementCondition );
                        }
                    } else if ( !searchedPaths.contains( file ) )
                    {
                        searchedPaths.add( file );
                        scanFile( resources, searchedPaths, file, regExp, postfix, recursive, oneElementCondition );
                    }
                }
                // Lass das Durchsuchen von Verzeichnissen sein, wenn bereits ein passendes Element gefunden wurde
                if ( oneElementCondition && resources.size() >= 1 )
                    return resources;
            }
            return resources;

        } catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Scaned das ganze Verzeichniss nach Ressourcen
     * @param resources Liste aller Ressourcen als URLs
     * @param searchedPaths Pfade, die bereits durchsucht wurden.
     * @param dir Verzeichnis, in dem gesucht wird.
     * @param pattern Muster gegen den alle Dateinamen geprüft werden
     * @param postfix Endung der Dateinamen
     * @param recursive true, wenn auch in Unterverzeichnis gesucht werden soll.
     * @param oneElementCondition true, wenn nur ein Element gefunden werden soll.
     * @throws IOException Dateizugriffsfehler
     */
    private static void scanDirectory( List<URL> resources, Set<File> searchedPaths, File dir, Pattern pattern, String postfix,
                                       boolean recursive, boolean oneElementCondition )
        throws IOException
    {
        File[] files = dir.listFiles();
        if ( files != null )
        {
            for ( File file : files )
            {
                // Lass das Durchsuchen von Verzeichnissen sein, wenn bereits ein passendes Element gefunden wurde
                if ( oneElementCondition && resources.size() > 0 )
                    return;

                if ( !searchedPaths.contains( file ) )
                {
                    searchedPaths.add( file );
                    if ( file.isDirectory() && recursive )
                        scanDirectory( resources, searchedPaths, file, pattern, postfix, recursive, oneElementCondition );
                    else
                        scanFile( resources, searchedPaths, file, pattern, postfix, recursive, oneElementCondition );
                }
            }
        }
    }

    /**
     * Scaned einzelne Dateien nach Ressourcen.
     * @param resources Liste aller Ressourcen als URLs
     * @param searchedPaths Pfade, die bereits durchsucht wurden.
     * @param file Datei, die durchsucht wird
     * @param pattern Muster gegen den alle Dateinamen geprüft werden
     * @param postfix Endung der Dateinamen
     * @param recursive true, wenn auch in Unterverzeichnis gesucht werden soll.
     * @param oneElementCondition true, wenn nur ein Element gefunden werden soll.
     * @throws IOException Dateizugriffsfehler
     */
    private static void scanFile( List<URL> resources, Set<File> searchedPaths, File file, Pattern pattern, String postfix,
                                  boolean recursive, boolean oneElementCondition )
        throws IOException
    {
        final JarFile jarFile = getJarFile( file );
        if ( jarFile != null )
        {
            try
            {
                scanJarFile( resources, searchedPaths, jarFile, file, pattern, postfix, recursive, oneElementCondition );
            } finally
            {
                jarFile.close();
            }
        }
        else
        {
            String name = file.getName();
            if ( recursive ? name.endsWith( postfix ) : name.equals( postfix ) )
                resources.add( new URL( file.toURI().toURL(), name ) );
        }

    }

    /**
     * Scaned Dateien vom Typ .jar nach Ressourcen
     * @param resources Liste aller Ressourcen als URLs
     * @param searchedPaths Pfade, die bereits durchsucht wurden.
     * @param jarFile Zu durchsuchende Jar-Datei
     * @param jarFileHandle Java-Handle zur Jar-Datei
     * @param pattern Muster gegen den alle Dateinamen geprüft werden
     * @param postfix Endung der Dateinamen
     * @param recursive true, wenn auch in Unterverzeichnis gesucht werden soll.
     * @param oneElementCondition true, wenn nur ein Element gefunden werden soll.
     * @throws IOException Dateizugriffsfehler
     */
    private static void scanJarFile( List<URL> resources, Set<File> searchedPaths, JarFile jarFile, File jarFileHandle,
                                     Pattern pattern, String postfix, boolean recursive, boolean oneElementCondition )
        throws IOException
    {
        Enumeration<JarEntry> fileList = jarFile.entries();
        while ( fileList.hasMoreElements() )
        {
            JarEntry entry = fileList.nextElement();
            if ( pattern.matcher( entry.getName() ).matches() )
            {
                resources.add( new URL( "jar:" + jarFileHandle.toURI().toURL().toString() + "!/" + entry.getName() ) );
                if ( oneElementCondition )
                    return;
            }
        }

        //Die Inhalte des Class-Path-Attributs des Jar-Files werden ermittelt
        Manifest manifest = jarFile.getManifest();
        Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
        String classPath = attributes == null ? null : attributes.getValue( "Class-Path" );
        String[] classPathElements = classPath == null ? null : classPath.split( " " );
        if ( classPathElements != null )
        {
            // Suche in den Classpathelementen nach Ressourcen
            for ( String element : classPathElements )
            {
                // Lass das Durchsuchen von Verzeichnissen sein, wenn bereits ein passendes Element gefunden wurde
                if ( oneElementCondition && resources.size() > 0 )
                    return;

                File entry = new File( jarFileHandle.getParent(), element );
                if ( !searchedPaths.contains( entry ) && ( jarFile = getJarFile( entry ) ) != null )
                {
                    searchedPaths.add( entry );
                    try
                    {
                        scanJarFile( resources, searchedPaths, jarFile, entry, pattern, postfix, recursive, oneElementCondition );
                    } finally
                    {
                        jarFile.close();
                    }
                }
            }
        }
    }

    /**
     * Öffnet eine Datei als Jar-Datei.
     * @param file Jar-Datei als Java-Handle
     * @return null, wenn keine Jar
     */
    private static JarFile getJarFile( File file )
    {
        try
        {
            return new JarFile( file );
        } catch ( IOException e )  { return null; }
    }

} //Class ResourceManager
