/*
 * Command-line tool that applies an XSL stylesheet to an XML file and writes the result to a file.
 * execute reads the -i, -o and -x options, each allowed once, and requires all three. It then
 * checks that the input and the stylesheet are existing files, builds a transformer from the
 * stylesheet and runs it. Argument problems surface as ConfigurationException and transformation
 * failures as ExecutionException.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.server.io.xml.XsltErrorListener;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltTransform extends AbstractTool {

	public static void main(String[] args) {
		main(XsltTransform.class, args);
	}

	@Override
	protected void execute(String[] args) throws ConfigurationException, ExecutionException {
		File input = null;
		File output = null;
		File xsl = null;
		// Arguments that trim to null are skipped. A null args array leaves all three files null,
		// so the missing-argument checks below report -i first.
		if (args != null) {
			for (String arg : args) {
				arg = SysTool.trim2Null(arg);
				if (arg == null) {
					continue;
				}
				// An option needs at least one character after its two-character prefix, so a bare
				// "-i" is rejected here rather than giving an empty path.
				if (arg.length() <= 2 || arg.charAt(0) != '-') {
					throw new ConfigurationException("invalid argument: " + arg);
				}
				switch (arg.charAt(1)) {
				case 'i':
					if (input != null) {
						throw new ConfigurationException("duplicate argument -i");
					}
					input = new File(arg.substring(2));
					break;
				case 'o':
					if (output != null) {
						throw new ConfigurationException("duplicate argument -o");
					}
					output = new File(arg.substring(2));
					break;
				case 'x':
					if (xsl != null) {
						throw new ConfigurationException("duplicate argument -x");
					}
					xsl = new File(arg.substring(2));
					break;
				default:
					throw new ConfigurationException("unknown argument: " + arg);
				}
			}
		}
		if (input == null) {
			throw new ConfigurationException("missing argument -i<inputXmlFile>");
		}
		if (output == null) {
			throw new ConfigurationException("missing argument -o<outputFile>");
		}
		if (xsl == null) {
			throw new ConfigurationException("missing argument -x<xslFile>");
		}
		// Only the input and the stylesheet must exist; the output file is only written by the
		// transform.
		if (!input.isFile()) {
			throw new ConfigurationException("unknown file '" + input + "'");
		}
		if (!xsl.isFile()) {
			throw new ConfigurationException("unknown file '" + xsl + "'");
		}
		try {
			final TransformerFactory factory = TransformerFactory.newInstance();
			final Transformer transformer = factory.newTransformer(new StreamSource(xsl));
			// The listener is attached after newTransformer, so it handles only problems raised
			// during transform, not while the stylesheet is compiled.
			transformer.setErrorListener(new XsltErrorListener());
			transformer.transform(new StreamSource(input), new StreamResult(output));
		} catch (final TransformerException e) {
			// Only the message is kept; the cause and its stack trace are not passed on.
			throw new ExecutionException(e.getMessage());
		}
	}

	/** Prints an usage demonstration to the logging appenders. */
	@Override
	protected void printUsage() {
		logInfo("Converts an XML file into another file by the use of a XSL transformation.");
		logInfo();
		logInfo("java -classpath \"lib/*\" " + XsltTransform.class.getName() + " -i<inputXmlFile> -o<outputFile> -x<xslFile>");
		logInfo();
		logInfo("<inputXmlFile> = Name of the input XML file to convert.");
		logInfo("<outputFile>   = Name of the generated file.");
		logInfo("<xslFile>      = Name of the XSL file used fot the transformation.");
	}
}
