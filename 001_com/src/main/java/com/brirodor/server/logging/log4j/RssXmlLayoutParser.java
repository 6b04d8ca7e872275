/*
 * Reads a file written in the RssXmlLayout event format back into objects using JAXB over a StAX
 * stream reader. The Events root maps to EventList, each Event element to an Event and each
 * Property element to a Property, and parse returns the unmarshalled Event list. Property defines
 * an ordering, equality and hash over its name, index and value so that parsed properties can be
 * sorted and compared.
 */
package com.brirodor.server.logging.log4j;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The {@link RssXmlLayout} parser.
 */

public class RssXmlLayoutParser
{
	@XmlRootElement( name = "Event" )
	public static class Event
	{
		@XmlAttribute( name = "code" )
		public String mCode;
		@XmlAttribute( name = "level" )
		public String mLevel;
		@XmlAttribute( name = "timestamp" )
		public String mTimestamp;
		@XmlElement( name = "Message" )
		public String mMessage;
		/**
		 * The Properties element wraps the Property elements, so an Event written without a
		 * Properties element leaves this list unset.
		 */
		@XmlElementWrapper( name = "Properties" )
		@XmlElementRefs( value = { @XmlElementRef( type = Property.class ) } )
		public List<Property> mProperties;
	}

	@XmlRootElement( name = "Property" )
	public static class Property implements Comparable<Property>
	{
		@XmlAttribute( name = "name" )
		public String mName;
		@XmlAttribute( name = "index" )
		public String mIndex;
		@XmlValue
		public String mValue;

		/**
		 * JAXB needs this no-argument constructor to create instances while unmarshalling.
		 */
		public Property()
		{
		}

		/**
		 * Leaves mIndex null, so the result differs from a parsed property whose index attribute
		 * is present.
		 */
		public Property( String name, String value )
		{
			mName = name;
			mValue = value;
		}

		/**
		 * Compares by name, then index, then value, and a null field sorts before a non-null one.
		 * Fields are compared as strings, so index "10" sorts before "2".
		 */
		@Override
		public int compareTo( Property p )
		{
			int r;
			if( mName == null )
				r = p.mName == null ? 0 : -1;
			else
				r = p.mName == null ? 1 : mName.compareTo( p.mName );
			if( r == 0 )
			{
				if( mIndex == null )
					r = p.mIndex == null ? 0 : -1;
				else
					r = p.mIndex == null ? 1 : mIndex.compareTo( p.mIndex );
				if( r == 0 )
				{
					if( mValue == null )
						r = p.mValue == null ? 0 : -1;
					else
						r = p.mValue == null ? 1 : mValue.compareTo( p.mValue );
				}
			}
			return r;
		}

		@Override
		public boolean equals( Object obj )
		{
			return( obj instanceof Property ) && ( compareTo( (Property)obj ) == 0 );
		}

		/**
		 * Hashes the same three fields that compareTo and equals use, so objects that are equal
		 * also have equal hash codes.
		 */
		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + ( mName == null ? 0 : mName.hashCode() );
			h = 31 * h + ( mIndex == null ? 0 : mIndex.hashCode() );
			h = 31 * h + ( mValue == null ? 0 : mValue.hashCode() );
			return h;
		}
	}

	@XmlRootElement( name = "Events" )
	private static class EventList
	{
		@XmlElement( name = "Event" )
		private final List<Event> mEvents = new ArrayList<Event>();
	}

	/**
	 * @param fileName
	 *            The XML file with log events.
	 * @return The log events.
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 * @throws JAXBException
	 */
	public static List<Event> parse( String fileName )
		throws FileNotFoundException, XMLStreamException,
		FactoryConfigurationError, JAXBException
	{
		// The context is built from the root class, and JAXB reaches Event and Property through
		// its field types.
		JAXBContext jctx = JAXBContext.newInstance( EventList.class );
		Unmarshaller unmarsh = jctx.createUnmarshaller();

		// DTDs and external entities are not needed for the log format
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// With DTD support and external entities turned off, a DOCTYPE or entity reference in the
		// file is not expanded while reading.
		factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
		factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
			Boolean.FALSE );
		XMLStreamReader sr = factory
			.createXMLStreamReader( new FileInputStream( fileName ) );
		try
		{
			EventList eventList = unmarsh
				.unmarshal( sr, EventList.class ).getValue();
			return eventList.mEvents;
		}
		finally
		{
			// Closes the stream reader whether unmarshalling succeeds or throws.
			sr.close();
		}
	}
}
