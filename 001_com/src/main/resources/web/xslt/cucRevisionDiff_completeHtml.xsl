<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the XML diff of two Cuc revisions (written by com.brirodor.shared.diff.XmlDiff) into one
  HTML page for CucRevisionDiff. The diff marks are escaped span elements inside the text values;
  the tool unescapes them after the transformation. Each element with child elements becomes a
  section whose h2 title stays on one line (the tool reads its table of contents from the h2 lines),
  each element without child elements a row of its section's table.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Cuc Revision Diff</title>
        <style type="text/css">
          body { font-family: sans-serif; font-size: 10pt; }
          h2 { font-size: 11pt; background-color: #e0e0e0; padding: 2px; }
          table { border-collapse: collapse; }
          td { border: 1px solid #c0c0c0; padding: 1px 4px; vertical-align: top; }
          .delete { background-color: #ffc0c0; text-decoration: line-through; }
          .insert { background-color: #c0ffc0; }
        </style>
      </head>
      <body>
        <xsl:text>&#10;</xsl:text>
        <h1>Calculation Unit Collection</h1>
        <xsl:text>&#10;</xsl:text>
        <xsl:apply-templates select="*"/>
        <xsl:if test="not(contains(., 'diff_id_'))">
          <p id="noSearchResult">No differences found.</p>
          <xsl:text>&#10;</xsl:text>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <!-- an element with child elements: a titled section -->
  <xsl:template match="*[*]">
    <div class="section">
      <xsl:text>&#10;</xsl:text>
      <h2 id="{generate-id()}">
        <xsl:value-of select="name()"/>
        <xsl:for-each select="@*">
          <xsl:value-of select="concat(' ', name(), '=', .)"/>
        </xsl:for-each>
      </h2>
      <xsl:text>&#10;</xsl:text>
      <xsl:if test="normalize-space(text())">
        <p><xsl:value-of select="text()"/></p>
        <xsl:text>&#10;</xsl:text>
      </xsl:if>
      <xsl:if test="*[not(*)]">
        <table>
          <xsl:text>&#10;</xsl:text>
          <xsl:apply-templates select="*[not(*)]"/>
        </table>
        <xsl:text>&#10;</xsl:text>
      </xsl:if>
      <xsl:apply-templates select="*[*]"/>
    </div>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <!-- an element without child elements: one row with its name and value -->
  <xsl:template match="*">
    <tr>
      <td>
        <xsl:value-of select="name()"/>
        <xsl:for-each select="@*">
          <xsl:value-of select="concat(' ', name(), '=', .)"/>
        </xsl:for-each>
      </td>
      <td><xsl:value-of select="."/></td>
    </tr>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

</xsl:stylesheet>
