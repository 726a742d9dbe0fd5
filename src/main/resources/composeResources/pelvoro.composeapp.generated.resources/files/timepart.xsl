<?xml version="1.0" encoding="UTF-8"?>
<!-- Puts each measure's backup, forward and direction into a note of its own, in document order,
     so the decoder reads one time-ordered list of notes per measure. Everything else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="measure/backup">
    <note><backup-duration><xsl:value-of select="duration"/></backup-duration></note>
  </xsl:template>
  <xsl:template match="measure/forward">
    <note><forward-duration><xsl:value-of select="duration"/></forward-duration></note>
  </xsl:template>
  <xsl:template match="measure/direction">
    <note><xsl:copy-of select="."/></note>
  </xsl:template>
</xsl:stylesheet>
