// Injected into translate.google.com by OnlineDictFragment, which then calls registerGTEvents():
// the page's header and footer are hidden so the translation fills the view, and a change of the
// page's languages ("#sl/tl/text" or "?sl=..&tl=..") is reported through
// dbevent://onLanguagesChanged&<source>/<target>.
function registerGTEvents() {
	var hide = document.querySelectorAll('header, footer, [role="banner"], [role="contentinfo"]');
	for (var i = 0; i < hide.length; i++) hide[i].style.display = 'none';
	var last = '';
	setInterval(function () {
		var m = /[?&]sl=([^&#]+)&tl=([^&#]+)/.exec(location.href) || /#([^\/]+)\/([^\/]+)\//.exec(location.href);
		if (m && m[1] + '/' + m[2] != last) {
			if (last != '') window.location.href = 'dbevent://onLanguagesChanged&' + m[1] + '/' + m[2];
			last = m[1] + '/' + m[2];
		}
	}, 1000);
}
