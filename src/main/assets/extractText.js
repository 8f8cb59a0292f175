// Injected by InternetSearchActivity after each page load; reports through the SBTextExtractor bridge.
(function () {
	if (typeof SBTextExtractor === 'undefined')
		return;
	var isSong = function (t) { return /\{\s*(title|t)\s*:/i.test(t); };
	var pres = document.getElementsByTagName('pre');
	var song = '';
	for (var i = 0; i < pres.length && !song; i++)
		if (isSong(pres[i].innerText))
			song = pres[i].innerText;
	var text = pres.length > 0 ? pres[0].innerText : (document.body ? document.body.innerText : '');
	// Always report both, so text found on a previous page does not linger.
	SBTextExtractor.setSongText(song || '');
	SBTextExtractor.setText(text || '');
})();
