<?xml version="1.0" encoding="UTF-8"?>
<!-- The configuration board's symbols, one Symbol element each, under one root element. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.fentatix.com/ws/integration/client">
  <xsl:template match="/">
    <Symbols>
      <xsl:for-each select="/configurationBoard/symbol">
        <Symbol name="{@name}"><xsl:value-of select="."/></Symbol>
      </xsl:for-each>
    </Symbols>
  </xsl:template>
</xsl:stylesheet>
