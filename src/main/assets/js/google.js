// Injected into translate.google.com by OnlineDictFragment, which then calls registerGTEvents():
// the page's header and footer are hidden so the translation fills the view.
function registerGTEvents() {
	var hide = document.querySelectorAll('header, footer, [role="banner"], [role="contentinfo"]');
	for (var i = 0; i < hide.length; i++) hide[i].style.display = 'none';
}
