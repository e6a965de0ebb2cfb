<?xml version="1.0" encoding="UTF-8"?>
<!-- The query copied with each [Name] in its text and attributes replaced by the symbol's value; the symbols of
     $Symbols are applied one after the other in document order. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:f="urn:local"
                xmlns:cli="http://www.fentatix.com/ws/integration/client" exclude-result-prefixes="xs f cli">
  <xsl:param name="Symbols"/>

  <xsl:function name="f:replace" as="xs:string">
    <xsl:param name="text" as="xs:string"/>
    <xsl:param name="symbols" as="element()*"/>
    <xsl:sequence select="if (empty($symbols)) then $text
      else f:replace(replace($text, concat('[', $symbols[1]/@name, ']'), string($symbols[1]), 'q'), subsequence($symbols, 2))"/>
  </xsl:function>

  <xsl:template match="*|comment()|processing-instruction()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="@*">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}" select="f:replace(., $Symbols/*/cli:Symbol)"/>
  </xsl:template>

  <xsl:template match="text()">
    <xsl:value-of select="f:replace(., $Symbols/*/cli:Symbol)"/>
  </xsl:template>
</xsl:stylesheet>
