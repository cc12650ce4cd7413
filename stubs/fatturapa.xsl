<?xml version="1.0" encoding="UTF-8"?>
<!--
	STAND-IN for the published electronic-invoice stylesheet that XmlsManager fetches over https
	(setting "fatturepa.stylesheet", pointed here by -Dstubs). It renders any document as a
	readable HTML page: each element's name and its text, nested.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="local-name(*)"/></title>
				<style>div { margin-left: 1.5em } b { color: #345 }</style>
			</head>
			<body>
				<xsl:apply-templates select="*"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*">
		<div>
			<b><xsl:value-of select="local-name()"/></b>
			<xsl:if test="normalize-space(text())">: <xsl:value-of select="text()"/></xsl:if>
			<xsl:apply-templates select="*"/>
		</div>
	</xsl:template>
</xsl:stylesheet>
